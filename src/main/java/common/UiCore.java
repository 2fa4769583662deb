/*
 * Holds program-wide state and helpers as statics: screen metrics, font text drawing with word
 * wrapping and scrolling, string tables from the LANG resource, and the IMGZ image index that
 * Sprite reads. It also keeps settings in the "config_rbnh" record store, a table of 17 MidiPlayer
 * slots, and integer math for square roots, scaled direction vectors and angles. initScreen must
 * run first: it fills the image index and font metrics, then loads settings before the language
 * they select. An instance serves only as a Runnable that loads the first two tracks and then
 * notifies the canvas.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.GameCanvas;

public final class UiCore implements Runnable
{
    public static int defaultLanguage;

    public static boolean cheatEnabled;

    public static int level;

    public static String version;

    public static boolean soundEnabled;

    public static boolean firstRun;

    public static boolean musicEnabled;

    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    public static int centerY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int midX;
    public static int midY;
    public static int borderSize;
    public static boolean playingSelectedLevel;
    /**
     * Fourteen raw bytes at the head of the settings record; loadSettings fills them and
     * saveSettings writes them back in the same order.
     */
    public static byte[] saveData;
    public static int heartsForSale;
    public static int gold;
    public static boolean hintShown;
    public static boolean tutorialDone;
    public static int difficulty;

    public static Font font;

    public static int imageCount;
    public static int[] imageOffsets;
    public static String[] imageNames;
    public static int langCount;
    /**
     * Number of strings loadLanguage keeps in memory; getString reads higher indexes from the
     * resource on demand.
     */
    private static int stringCount;
    /**
     * Number of on-demand strings whose absolute offsets into LANG sit in stringOffsets.
     */
    private static int offsetCount;
    private static int langOffset;
    private static int[] stringOffsets;
    private static String[] strings;
    public static int language;
    /**
     * One-entry cache for getString's on-demand reads. A value of -1 means empty, and it is reset
     * whenever a language loads.
     */
    private static int cachedIndex;
    private static String cachedString;
    private static MidiPlayer[] tracks;
    /**
     * Track index waiting for resumePending to start it, or -1 when none is waiting.
     */
    private static int pendingTrack;
    private static boolean pendingLoop;
    public static final int[] powersOfTwo = new int[] {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Seed for nextRandom, kept within 24 bits.
     */
    private static int randomSeed = 625;
    public static int charAvgWidth;

    public static int lineHeight;

    public static int alignLeft;

    public static int alignCenter;

    public static int alignDefault;

    public static int padX;

    public static int padY;

    public static String lastText;

    /**
     * Output of wrapText, with room for 64 lines. lineCount says how many are valid, and lastText
     * says which string they belong to.
     */
    private static String[] wrappedLines;

    public static int lineCount;

    private static StringBuffer lineBuffer;

    private static StringBuffer wordBuffer;

    public static int loadStep;

    public static int loadStepCount;

    /**
     * Shared result of vectorTo. Each call overwrites it, so callers must copy the values before
     * calling again.
     */
    private static final int[] vectorResult = new int[2];

    public static final int nextRandom(int max)
    {
        // Adds the current time and 3 to the previous seed and masks to 24 bits, so the seed stays
        // non-negative and the result lies in 0 to max-1. max must be positive, or the modulo
        // throws.
        randomSeed = (int) ((System.currentTimeMillis() + randomSeed) + 3) & 0xffffff;

        return randomSeed % max;
    }

    public static final void initScreen(Canvas c)
    {
        canvasHeight = screenHeight = c.getHeight();
        canvasWidth = screenWidth = c.getWidth();
        midX = centerX = screenWidth >> 1;
        midY = centerY = screenHeight >> 1;
        // The image index must be read before any Sprite is built, since Sprite looks names up in
        // it.
        loadImages();
        // The shift applies to the sum, so this is the mean of a narrow and a wide glyph; widths 3
        // and 9 give 6.
        charAvgWidth = font.charWidth('i') + font.charWidth('O') >> 1;
        lineHeight = font.getHeight();
        // Screens 128 pixels wide or narrower get a two-pixel border; otherwise borderSize keeps
        // its earlier value.
        if (screenWidth <= 128) borderSize = 2;
        // Settings come before the language because loadSettings sets language, which loadLanguage
        // then uses.
        loadSettings();
        loadLanguage(language);
    }

    public static final void loadLanguage(int index)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            DataInputStream dis = new DataInputStream(sb.getClass().getResourceAsStream("/LANG"));
            langCount = dis.readUnsignedByte();
            // An out-of-range index falls back to language 0, and language records the one
            // actually loaded.
            if (index >= langCount) index = 0;
            language = index;

            for (int i = 0; i < langCount; i++)
            {
                // Each language's offset is measured from the start of the file. Only the chosen
                // one is kept, but every entry must be read to get past the table.
                int offset = dis.readUnsignedShort();
                if (i == index) langOffset = offset;
            }

            stringCount = dis.readUnsignedByte();
            int lengthSize = dis.readUnsignedByte();
            // The stored byte is one more than the number of offsets read below.
            offsetCount = dis.readUnsignedByte() - 1;
            stringOffsets = new int[offsetCount + 1];
            strings = new String[stringCount];
            cachedIndex = -1;
            // The header is one count byte, two bytes per language and three count bytes. With 3
            // languages the reader sits at byte 10, so it skips langOffset - 10 to reach the
            // chosen block.
            int headerSize = langCount * 2 + 4;
            dis.skipBytes(langOffset - headerSize);

            for (int j = 0; j < stringCount; j++)
            {
                int len;
                // lengthSize chooses one-byte or two-byte length prefixes for the preloaded
                // strings.
                if (lengthSize == 1)
                {
                    len = dis.readUnsignedByte();
                }
                else
                {
                    len = dis.readUnsignedShort();
                }
                byte[] data = new byte[len];
                dis.readFully(data);
                // ISO-8859-1 maps each byte to exactly one character.
                strings[j] = new String(data, "ISO-8859-1");
            }

            for (int k = 0; k < offsetCount; k++)
            {
                // Offsets of the on-demand strings follow the preloaded strings inside the same
                // language block.
                stringOffsets[k] = dis.readUnsignedShort();
            }
            dis.close();
        }
        catch (Exception ex)
        {
            // On any read error the method returns, keeping whatever tables were filled so far.
            return;
        }

    }

    public static final String getString(int index)
    {
        if (index >= stringCount)
        {
            // Only the most recent on-demand string is cached, so alternating between two such
            // indexes reopens the resource every time.
            if (cachedIndex == index)
            {
                return cachedString;
            }

            // strings beyond the preloaded set are read on demand from their stored offset
            try
            {
                StringBuffer sb = new StringBuffer();
                DataInputStream dis = new DataInputStream(sb.getClass().getResourceAsStream("/LANG"));
                // Index stringCount maps to stringOffsets[0]. Offsets count from the start of
                // LANG, and each such string has a two-byte length prefix.
                dis.skipBytes(stringOffsets[index - stringCount]);
                int len = dis.readUnsignedShort();
                byte[] data = new byte[len];
                dis.readFully(data);
                dis.close();
                cachedIndex = index;
                cachedString = new String(data, "ISO-8859-1");
                return cachedString;
            }
            catch (Exception ex)
            {
                // A failed read returns null and leaves the cache holding its previous entry.
                return null;
            }
        }
        else
        {
            return strings[index];
        }
    }

    public static final void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        // The clip is reset first so the fill covers the whole screen whatever clip an earlier
        // draw left.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws two nested one-pixel frames, inset by 1 and 2 pixels, each in its own colour, after
     * resetting the clip.
     */
    public static final void drawBorder(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0xe2b20c);
        g.drawLine(1, 1, screenWidth - 1, 1);
        g.drawLine(screenWidth - 1, 1, screenWidth - 1, screenHeight - 1);
        g.drawLine(screenWidth - 1, screenHeight - 1, 1, screenHeight - 1);
        g.drawLine(1, screenHeight - 1, 1, 1);
        g.setColor(0x5e4a03);
        g.drawLine(2, 2, screenWidth - 2, 2);
        g.drawLine(screenWidth - 2, 2, screenWidth - 2, screenHeight - 2);
        g.drawLine(screenWidth - 2, screenHeight - 2, 2, screenHeight - 2);
        g.drawLine(2, screenHeight - 2, 2, 2);
    }

    public static final int textWidth(String text)
    {
        return font.charsWidth(text.toCharArray(), 0, text.length());
    }

    public static final int drawText(Graphics g, String text, int x, int y, int flags)
    {
        // Empty text draws nothing and returns -1. Otherwise the return is x after the horizontal
        // padding shift.
        if (text.length() == 0) return -1;
        int anchor = 0;

        // Flag bit 1 centers on x. Bit 2 right-aligns and moves x left by padX. Otherwise text is
        // left-aligned and moved right by padX.
        if ((flags & 1) != 0)
        {
            anchor = Graphics.HCENTER;

        }
        else if ((flags & 2) != 0)
        {
            anchor = Graphics.RIGHT;
            x -= padX;
        }
        else
        {
            anchor = Graphics.LEFT;
            x += padX;
        }


        // Bit 4 keeps the caller's clip; without it the clip is reset to the full screen.
        if ((flags & 4) == 0) g.setClip(0, 0, screenWidth, screenHeight);

        int dy = 0;
        // Bit 8 puts the text's bottom at y minus padY; otherwise its top sits at y plus padY.
        if ((flags & 8) != 0)
        {
            dy = y - padY;
            anchor |= Graphics.BOTTOM;
        }
        else
        {
            dy = y + padY;
            anchor |= Graphics.TOP;
        }

        g.setFont(font);
        // Bit 16 first draws a black copy one pixel below and one pixel to the right, then the
        // white text goes on top.
        if ((flags & 16) != 0)
        {
            g.setColor(0);
            g.drawString(text, x, dy + 1, anchor);
            g.drawString(text, x + 1, dy, anchor);
        }
        g.setColor(0xffffff);
        g.drawString(text, x, dy, anchor);

        return x;
    }

    public static final void wrapText(String text, int maxWidth)
    {
        // Both buffers are shared statics, so each call clears them first and wrapping cannot be
        // nested.
        wordBuffer.delete(0, wordBuffer.length());
        lineBuffer.delete(0, lineBuffer.length());
        lastText = text;
        lineCount = 0;

        int last = text.length() - 1;
        int lineWidth = charAvgWidth;
        // Width starts at charAvgWidth, and the limit is maxWidth minus charAvgWidth minus one.
        // For maxWidth 120 and charAvgWidth 9, a line closes once its glyphs reach 101 pixels.
        int limit = maxWidth - (charAvgWidth + 1);

        for (int j = 0; j <= last; j++)
        {
            char c = text.charAt(j);

            // A newline is never copied into the text; it only ends the word and the line.
            if (c != '\n')
            {
                lineWidth += font.charWidth(c);
                wordBuffer.append(c);
            }
            // A word moves into the line at a space, comma, colon, newline or the final character.
            // A space, comma or colon stays at the end of its word.
            if ((c == ' ') || (c == '\n') || (c == ',') || (c == ':') || (j == last))
            {
                lineBuffer.append(wordBuffer);
                wordBuffer.delete(0, wordBuffer.length());
            }
            // A line closes on a newline, on reaching the width limit, or at the end. An
            // unfinished word stays in wordBuffer, and its width seeds the next line.
            if ((c == '\n') || (lineWidth >= limit) || (j == last))
            {
                lineWidth = charAvgWidth + textWidth(wordBuffer.toString());

                // A space carried over to the start of a line is dropped.
                if ((lineBuffer.length() > 0) && (lineBuffer.charAt(0) == ' '))
                {
                    lineBuffer.deleteCharAt(0);
                }
                // wrappedLines has 64 slots, so a 65th line would throw.
                wrappedLines[lineCount++] = lineBuffer.toString();

                lineBuffer.delete(0, lineBuffer.length());
            }
        }
    }

    public static final void drawWrapped(Graphics g, String text, int x, int y, int width, int flags)
    {
        // Re-wrapping happens only when text is a different object from lastText, so the same
        // String drawn at a new width keeps its old lines.
        if (lastText != text) wrapText(text, width);
        // Moving y up one line, using n+1 lines of height and scrolling by n lines puts the first
        // line exactly at y, since y - L + (n+1)L - nL = y.
        drawWrappedClipped(g, text, x, y - lineHeight, width, lineCount * lineHeight + lineHeight, lineCount * lineHeight, flags | 0x40);
    }

    public static final boolean drawWrappedClipped(Graphics g, String text, int x, int y, int width, int height, int clipY, int flags)
    {
        if (lastText != text) wrapText(text, width);
        // clipY acts as the scroll offset; from 2048 on the scroll counts as finished and nothing
        // is drawn.
        if (clipY >= 2048) return true;

        // Without bit 4, the text is clipped to its box and a centered x moves to the box middle.
        // Bit 4 is then set so drawText keeps that clip instead of resetting it.
        if ((flags & 4) == 0)
        {
            g.setClip(x, y, width, height);
        }
        else
        {
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        if ((flags & 4) == 0)
        {
            if ((flags & 1) != 0)
            {
                x += width >> 1;

            }
            flags |= 4;
        }

        // Text starts at y + height - clipY, so a growing clipY moves it upward. With height 60
        // and clipY 20, the first line sits 40 pixels below y.
        int scrolled = clipY - height;
        int bottom = y + lineHeight + height;
        int top = y - lineHeight;
        int textHeight = lineCount * lineHeight;
        int lineIndex = 0;

        for (int j = y + height - clipY; j < bottom; j += lineHeight)
        {
            // Rows at or above one line over the box are skipped, but lineIndex still advances so
            // each row keeps its own line.
            if (j > top && lineIndex < lineCount)
            {
                // Bit 32 ignores the scroll position and centers the whole block vertically on the
                // screen.
                if ((flags & 32) != 0)
                {
                    j = screenHeight / 2 - textHeight / 2 + lineHeight * lineIndex;
                }
                drawText(g, wrappedLines[lineIndex], x, j, flags);
            }
            lineIndex++;
        }

        // true once the text has scrolled past its end
        if (scrolled > textHeight)
        {
            return true;
        }

        return false;
    }

    public static final Image loadImage(String path)
    {
        try
        {
            // The path is resolved from the resource root; any failure returns null.
            return Image.createImage(new StringBuffer().append("/").append(path).toString());
        }
        catch (Exception exception)
        {

        }

        return null;
    }

    public static final void loadImages()
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            DataInputStream dis = new DataInputStream(sb.getClass().getResourceAsStream("/IMGZ"));
            // IMGZ starts with a count byte, then gives each image a four-byte name and a two-byte
            // offset into the same file. At that offset Sprite finds the image's frame and
            // sequence data.
            imageCount = dis.readUnsignedByte();
            imageOffsets = new int[imageCount];
            imageNames = new String[imageCount];
            byte[] name = new byte[4];

            for (int i = 0; i < imageCount; i++)
            {
                dis.readFully(name);
                // Names are exactly four bytes, decoded with the platform default encoding.
                imageNames[i] = new String(name);
                imageOffsets[i] = dis.readShort();
            }

            dis.close();
        }
        catch (Throwable t)
        {
            // On failure imageCount and the arrays keep whatever was set, so Sprite lookups may
            // find no match.
            return;
        }
    }

    public static final void loadSettings()
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            // The store is created if absent, and only its first enumerated record is read.
            rs = RecordStore.openRecordStore("config_rbnh", true);
            re = rs.enumerateRecords(null, null, false);
            // On an empty store nextRecord throws a RecordStoreException subclass, which sends
            // control to the defaults branch below.
            ByteArrayInputStream in = new ByteArrayInputStream(re.nextRecord());
            DataInputStream dataIn = new DataInputStream(in);
            try
            {
                // The layout mirrors saveSettings: 14 bytes, an int, two booleans, then six single
                // bytes, 26 bytes in all.
                for (int i = 0; i < 14; i++)
                {
                    saveData[i] = dataIn.readByte();
                }

                gold = dataIn.readInt();
                tutorialDone = dataIn.readBoolean();
                hintShown = dataIn.readBoolean();

                soundEnabled = dataIn.readByte() > 0;
                musicEnabled = dataIn.readByte() > 0;
                difficulty = dataIn.readByte();
                // Only the low two bits are kept, so difficulty is 0 to 3.
                difficulty &= 3;
                language = dataIn.readByte();
                heartsForSale = dataIn.readByte();
                level = dataIn.readByte();
            }
            catch (IOException ex)
            {
                // A short or damaged record keeps the fields already read and resets only these
                // three.
                difficulty = 1;
                soundEnabled = false;
                language = 0;
            }
        }
        catch (RecordStoreException rse)
        {
            // no stored settings yet: write defaults as a new record
            difficulty = 1;
            soundEnabled = false;
            language = defaultLanguage;
            saveData[13] = -1;
            // In a new store the added record gets ID 1, the record that later saveSettings(false)
            // calls overwrite.
            saveSettings(true);
            firstRun = true;
        }

        try
        {
            // The enumeration and the store are released whichever branch ran, and errors while
            // closing are ignored.
            if (re != null) re.destroy();
            if (rs != null) rs.closeRecordStore();
        }
        catch (RecordStoreException rse) { }

    }

    public static final void saveSettings(boolean addRecord)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("config_rbnh", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            try
            {

                for (int i = 0; i < 14; i++)
                {
                    dataOut.writeByte(saveData[i]);
                }

                dataOut.writeInt(gold);
                dataOut.writeBoolean(tutorialDone);
                dataOut.writeBoolean(hintShown);
                // Sound and music are written as 1 or 0, and loadSettings reads them back as
                // greater than zero.
                int b = 0;
                if (soundEnabled) b = 1;
                dataOut.writeByte(b);
                b = 0;

                if (musicEnabled) b = 1;
                dataOut.writeByte(b);
                dataOut.writeByte(difficulty);
                dataOut.writeByte(language);
                dataOut.writeByte(heartsForSale);
                dataOut.writeByte(level);

                byte[] dataBytes = out.toByteArray();
                // Adding is meant for a store with no record yet; otherwise record ID 1 is
                // replaced in place.
                if (addRecord)
                {
                    rs.addRecord(dataBytes, 0, dataBytes.length);

                }
                else
                {
                    rs.setRecord(1, dataBytes, 0, dataBytes.length);
                }
            }
            catch (IOException ex) { }

            rs.closeRecordStore();
        }
        catch (Exception ex) { }

    }

    public static final void playTrack(int n, boolean mode)
    {
        // playTrack does not start playback. Unless sound is off or n is already playing, it stops
        // tracks 1 to 16 and records n and mode for resumePending.
        if (!soundEnabled || isTrackPlaying(n))
        {
            return;
        }

        stopAllTracks();
        pendingTrack = n;
        pendingLoop = mode;
    }

    public static final boolean startTrack(int n, boolean mode)
    {
        // Out-of-range, muted or unloaded tracks are skipped, yet true is still returned.
        if (n < 0
 || n >= 17 || !soundEnabled || tracks[n] == null) return true;
        // Tracks 0 and 1 stop tracks 1 to 16 first; higher tracks start while the others keep
        // playing.
        if (n <= 1) stopAllTracks();
        tracks[n].play(-1, -1, mode);

        return true;
    }

    public static final boolean isTrackPlaying(int n)
    {

        // Only the lower bound is checked here, so n must be below 17.
        if (n < 0 || tracks[n] == null) return false;
        return tracks[n].isPlaying();
    }

    public static final void stopTrack(int n)
    {
        if (n < 0 || n >= 17) return;
        if (tracks[n] == null) return;
        tracks[n].stop();
    }

    public static final void stopAllTracks()
    {
        // The loop starts at 1, so track 0 is never stopped here.
        for (int i = 1; i < 17; i++)
        {
            stopTrack(i);
        }
    }

    public static final void resumePending()
    {
        // Nothing happens with no pending track. Because startTrack returns true, a pending track
        // is cleared after a single attempt.
        if (pendingTrack < 0 || !startTrack(pendingTrack, pendingLoop)) return;
        pendingTrack = -1;
    }

    public static final int loadTrack(int track, int reserved1, int reserved2)
    {
        String name;
        // Only tracks 0, 1, 5 and 10 have resource names; any other track returns 1 without
        // loading.
        switch (track)
        {
            case 0:
                name = "LOGO";
                break;
            case 1:
                name = "MENU";
                break;
            case 5:
                name = "ATCK_BOW";
                break;
            case 10:
                name = "LEVEL_LOSE";
                break;
            default:
                return 1;
        }

        // Returns 0 when a new player was created, even if its resource failed to load, and 1 when
        // the slot was already filled.
        if (tracks[track] == null)
        {
            tracks[track] = new MidiPlayer();
            tracks[track].load(reserved1, reserved2, name);
            return 0;
        }
        else
        {
            return 1;
        }
    }

    public static final int unloadTrack(int n)
    {
        // No bounds check is made, so n must be 0 to 16. The result is 0 whether or not anything
        // was loaded.
        if (tracks[n] != null)
        {
            stopTrack(n);
            tracks[n].close();
            tracks[n] = null;
        }

        return 0;
    }

    public static final int unloadAllTracks()
    {
        for (int i = 0; i < 17; i++)
        {
            unloadTrack(i);
        }

        return 0;
    }

    // integer square root by at most ten Newton iterations
    public static final int isqrt(int n)
    {
        int previous = 0;
        // Starts from n/3, or from n itself below 3, and averages root with n/root. For 100 this
        // gives 33, 18, 11, 10, and stops when 10 repeats. For 0 the loop never runs because
        // previous already equals root.
        int root = n < 3 ? n : n / 3;
        int iterations = 10;

        while (iterations-- > 0 && previous != root)
        {
            previous = root;
            root = (root + n / root) >> 1;
        }

        return root;
    }

    // vector of the given length along (dx, dy), scaled by 1024
    public static final int[] vectorTo(int dx, int dy, int length)
    {
        int scale;

        // scale is 1024 times length divided by the magnitude, so each component is length times
        // the unit direction with 10 fraction bits. For (3, 4) and length 5, isqrt(25) is 5, scale
        // is 1024, and the result is (3072, 4096).
        if ((scale = isqrt(dx * dx + dy * dy)) != 0)
        {
            scale = (length << 10) / scale;
            vectorResult[0] = dx * scale;
            vectorResult[1] = dy * scale;

        }
        else
        {
            // A zero vector gives (0, 0) instead of dividing by zero.
            vectorResult[0] = 0;
            vectorResult[1] = 0;
        }

        return vectorResult;
    }

    // approximate angle in degrees of (dx, dy), from a lookup on the slope ratio
    public static final int angleOf(int dx, int dy)
    {
        int angle = 0;
        boolean steep = false;
        int ratio;

        // With dx 0, positive dy returns 90, negative dy returns 270, and a zero vector returns 0.
        if (dx == 0)
        {
            if (dy == 0) return 0;
            return dy > 0 ? 90 : 270;
        }

        // Slopes steeper than 1 switch to the inverse ratio and start from 45, so the table below
        // only sees ratios up to 1000. In that case the steep column counts up from 45.
        if ((ratio = Math.abs(dy) * 1000 / Math.abs(dx)) > 1000)
        {
            angle += 45;
            ratio = Math.abs(dx) * 1000 / Math.abs(dy);
            steep = true;
        }

        // Bands of ratio, which is the slope times 1000, pick an angle within the first 45
        // degrees. dx 10 and dy 5 give ratio 500, which lands in the above-400 band for 21. dx 5
        // and dy 10 give 45 + 24 = 69.
        if (ratio > 900)
        {
            angle += (steep ? 2 : 40);
        }
        else if (ratio > 850)
        {
            angle += (steep ? 5 : 40);
        }
        else if (ratio > 700)
        {
            angle += (steep ? 10 : 35);
        }
        else if (ratio > 600)
        {
            angle += (steep ? 14 : 31);
        }
        else if (ratio > 500)
        {
            angle += (steep ? 18 : 27);
        }
        else if (ratio > 400)
        {
            angle += (steep ? 24 : 21);
        }
        else if (ratio > 300)
        {
            angle += (steep ? 28 : 17);
        }
        else if (ratio > 200)
        {
            angle += (steep ? 34 : 11);
        }
        else
        {
            angle += (steep ? 39 : 6);
        }

        // The result is mirrored into the right quadrant. Negative dy with positive dx gives 360 -
        // angle. Both negative add 180. Negative dx with non-negative dy gives 180 - angle, or
        // adds 180 when dy is 0.
        if (dy < 0)
        {
            if (dx > 0)
            {
                angle = 360 - angle;
            }
            else
            {
                angle += 180;
            }
        }
        else
        {
            if (dx < 0)
            {
                if (dy == 0)
                {
                    angle += 180;
                }
                else
                {
                    angle = 180 - angle;
                }
            }
        }

        return angle;
    }

    /**
     * Canvas to notify when run finishes; run clears it afterwards so the instance no longer holds
     * it.
     */
    public GameCanvas canvas;

    public UiCore(GameCanvas canvas)
    {
        super();
        this.canvas = canvas;
    }

    public final void run()
    {
        soundEnabled = true;
        // Loads the tracks that loadTrack names LOGO and MENU, then passes state 64 to the canvas.
        loadTrack(0, 0, 0);
        loadTrack(1, 0, 0);
        canvas.setState(64);
        canvas = null;
    }

    static
    {
        defaultLanguage = 0;
        cheatEnabled = false;
        level = 0;
        version = "1.1.3";
        soundEnabled = true;
        firstRun = false;
        musicEnabled = true;
        saveData = new byte[14];
        hintShown = false;
        tutorialDone = false;
        // initScreen replaces the charAvgWidth and lineHeight defaults below with metrics measured
        // from this font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        tracks = new MidiPlayer[17];
        pendingTrack = -1;
        pendingLoop = false;
        charAvgWidth = 9;
        lineHeight = 15;
        alignLeft = 0;
        alignCenter = 1;
        // alignCenter equals drawText's centering flag, bit 1.
        alignDefault = alignCenter;
        padX = 2;
        padY = 2;
        wrappedLines = new String[64];
        lineBuffer = new StringBuffer();
        wordBuffer = new StringBuffer();
    }
}

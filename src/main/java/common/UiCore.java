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

    public static boolean flagByte;

    public static int level;

    public static String version;

    public static boolean soundEnabled;

    public static boolean storeError;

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
    public static boolean unusedFlag;
    public static byte[] saveData;
    public static int savedValue;
    public static int highScore;
    public static boolean hintShown;
    public static boolean tutorialDone;
    public static int quality;

    public static Font font;

    public static int imageCount;
    public static int[] imageOffsets;
    public static String[] imageNames;
    public static int langCount;
    private static int stringCount;
    private static int offsetCount;
    private static int langOffset;
    private static int[] stringOffsets;
    private static String[] strings;
    public static int language;
    private static int cachedIndex;
    private static String cachedString;
    private static MidiPlayer[] tracks;
    private static int pendingTrack;
    private static boolean pendingLoop;
    public static final int[] powersOfTwo = new int[] {1, 2, 4, 8, 16, 32, 64, 128};
    private static int randomSeed = 625;
    public static int charAvgWidth;

    public static int lineHeight;

    public static int alignLeft;

    public static int alignCenter;

    public static int alignDefault;

    public static int padX;

    public static int padY;

    public static String lastText;

    private static String[] wrappedLines;

    public static int lineCount;

    private static StringBuffer lineBuffer;

    private static StringBuffer wordBuffer;

    public static int cursorX;

    public static int cursorY;

    private static final int[] vectorResult = new int[2];

    public static final int nextRandom(int max)
    {
        randomSeed = (int) ((System.currentTimeMillis() + randomSeed) + 3) & 0xffffff;

        return randomSeed % max;
    }

    public static final void initScreen(Canvas c)
    {
        canvasHeight = screenHeight = c.getHeight();
        canvasWidth = screenWidth = c.getWidth();
        midX = centerX = screenWidth >> 1;
        midY = centerY = screenHeight >> 1;
        loadImages();
        charAvgWidth = font.charWidth('i') + font.charWidth('O') >> 1;
        lineHeight = font.getHeight();
        if (screenWidth <= 128) borderSize = 2;
        loadSettings();
        loadLanguage(language);
    }

    public static final void loadLanguage(int n)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            DataInputStream dis = new DataInputStream(sb.getClass().getResourceAsStream("/LANG"));
            langCount = dis.readUnsignedByte();
            if (n >= langCount) n = 0;
            language = n;

            for (int i = 0; i < langCount; i++)
            {
                int offset = dis.readUnsignedShort();
                if (i == n) langOffset = offset;
            }

            stringCount = dis.readUnsignedByte();
            int n3 = dis.readUnsignedByte();
            offsetCount = dis.readUnsignedByte() - 1;
            stringOffsets = new int[offsetCount + 1];
            strings = new String[stringCount];
            cachedIndex = -1;
            int headerSize = langCount * 2 + 4;
            dis.skipBytes((langOffset - headerSize));

            for (int j = 0; j < stringCount; j++)
            {
                int len;
                if (n3 == 1)
                {
                    len = dis.readUnsignedByte();
                }
                else
                {
                    len = dis.readUnsignedShort();
                }
                byte[] data = new byte[len];
                dis.readFully(data);
                strings[j] = new String(data, "ISO-8859-1");
            }

            for (int k = 0; k < (offsetCount); k++)
            {
                stringOffsets[k] = dis.readUnsignedShort();
            }
            dis.close();
        }
        catch (Exception ex)
        {
            return;
        }

    }

    public static final String getString(int n)
    {
        if (n >= stringCount)
        {
            if (cachedIndex == n)
            {
                return cachedString;
            }

            // strings beyond the preloaded set are read on demand from their stored offset
            try
            {
                StringBuffer sb = new StringBuffer();
                DataInputStream dis = new DataInputStream(sb.getClass().getResourceAsStream("/LANG"));
                dis.skipBytes(stringOffsets[n - stringCount]);
                int len = dis.readUnsignedShort();
                byte[] data = new byte[len];
                dis.readFully(data);
                dis.close();
                cachedIndex = n;
                cachedString = new String(data, "ISO-8859-1");
                return cachedString;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        else
        {
            return strings[n];
        }
    }

    public static final void fillScreen(Graphics g, int n)
    {
        g.setColor(n);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void drawBorder(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        int n = 0;

        g.setColor(14856716 - n);
        g.drawLine(1, 1, screenWidth - 1, 1);
        g.drawLine(screenWidth - 1, 1, screenWidth - 1, screenHeight - 1);
        g.drawLine(screenWidth - 1, screenHeight - 1, 1, screenHeight - 1);
        g.drawLine(1, screenHeight - 1, 1, 1);
        g.setColor(6179331 - n);
        g.drawLine(2, 2, screenWidth - 2, 2);
        g.drawLine(screenWidth - 2, 2, screenWidth - 2, screenHeight - 2);
        g.drawLine(screenWidth - 2, screenHeight - 2, 2, screenHeight - 2);
        g.drawLine(2, screenHeight - 2, 2, 2);
    }

    public static final int textWidth(String text)
    {
        int width = 0;

        width += font.charsWidth(text.toCharArray(), 0, text.length());

        return width;
    }

    public static final int drawText(Graphics g, String text, int x, int y, int flags)
    {
        if (text.length() == 0) return -1;
        int anchor = 0;

        if ((flags & 1) != 0)
        {
            anchor = 1;

        }
        else if ((flags & 2) != 0)
        {
            anchor = 8;
            x -= padX;
        }
        else
        {
            anchor = 4;
            x += padX;
        }


        if ((flags & 4) == 0) g.setClip(0, 0, screenWidth, screenHeight);

        int dy = 0;
        if ((flags & 8) != 0)
        {
            dy = y - padY;
            anchor |= 32;
        }
        else
        {
            dy = y + padY;
            anchor |= 16;
        }

        g.setFont(font);
        if ((flags & 16) != 0)
        {
            g.setColor(0);
            g.drawString(text, x, dy + 1, anchor);
            g.drawString(text, x + 1, dy, anchor);
        }
        g.setColor(16777215);
        g.drawString(text, x, dy, anchor);

        return x;
    }

    public static final void wrapText(String text, int maxWidth)
    {
        wordBuffer.delete(0, wordBuffer.length());
        lineBuffer.delete(0, lineBuffer.length());
        lastText = text;
        lineCount = 0;

        int i = text.length() - 1;
        int w = charAvgWidth;
        int w2 = 0;
        int n2 = maxWidth - (charAvgWidth + 1);

        for (int j = 0; j <= i; j++)
        {
            char c = text.charAt(j);
            w2 = font.charWidth(c);

            if (c != '\n')
            {
                w += w2;
                wordBuffer.append(c);
            }
            if ((c == ' ') || (c == '\n') || (c == ',') || (c == ':') || (j == i))
            {
                lineBuffer.append(wordBuffer);
                wordBuffer.delete(0, wordBuffer.length());
            }
            if ((c == '\n') || (w >= n2) || (j == i))
            {
                w = charAvgWidth + textWidth(wordBuffer.toString());

                if ((lineBuffer.length() > 0) && (lineBuffer.charAt(0) == ' '))
                {
                    lineBuffer.deleteCharAt(0);
                }
                wrappedLines[(lineCount++)] = lineBuffer.toString();

                lineBuffer.delete(0, lineBuffer.length());
            }
        }
    }

    public static final void drawWrapped(Graphics g, String text, int x, int y, int width, int flags)
    {
        if (lastText != text) wrapText(text, width);
        drawWrappedClipped(g, text, x, y - lineHeight, width, lineCount * lineHeight + lineHeight * 1, lineCount * lineHeight, flags | 0x40);
    }

    public static final boolean drawWrappedClipped(Graphics g, String text, int x, int y, int width, int height, int clipY, int flags)
    {
        if (lastText != text) wrapText(text, width);
        if (clipY >= 2048) return true;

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

        int n2 = clipY - height;
        int n3 = y + lineHeight + height;
        int n4 = y - lineHeight;
        int n5 = lineCount * lineHeight;
        int lineIndex = 0;

        for (int j = y + height - clipY; j < n3; j += lineHeight)
        {
            if (j > n4 && lineIndex < lineCount)
            {
                if ((flags & 32) != 0)
                {
                    j = screenHeight / 2 - n5 / 2 + lineHeight * lineIndex;
                }
                drawText(g, wrappedLines[lineIndex], x, j, flags);
            }
            lineIndex++;
        }

        // true once the text has scrolled past its end
        if (n2 > n5)
        {
            return true;
        }

        return false;
    }

    public static final Image loadImage(String path)
    {
        try
        {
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
            imageCount = dis.readUnsignedByte();
            imageOffsets = new int[imageCount];
            imageNames = new String[imageCount];
            byte[] name = new byte[4];

            for (int i = 0; i < imageCount; i++)
            {
                dis.readFully(name);
                String nameStr = new String(name);
                imageNames[i] = nameStr;
                int offset = dis.readShort();
                imageOffsets[i] = offset;
            }

            dis.close();
        }
        catch (Throwable t)
        {
            return;
        }
    }

    public static final void loadSettings()
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            rs = RecordStore.openRecordStore("config_rbnh", true);
            re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream in = new ByteArrayInputStream(re.nextRecord());
            DataInputStream dataIn = new DataInputStream(in);
            try
            {
                for (int i = 0; i < 14; i++)
                {
                    saveData[i] = dataIn.readByte();
                }

                highScore = dataIn.readInt();
                tutorialDone = dataIn.readBoolean();
                hintShown = dataIn.readBoolean();

                byte b = 0;

                soundEnabled = (b = dataIn.readByte()) > 0;
                musicEnabled = (b = dataIn.readByte()) > 0;
                quality = dataIn.readByte();
                quality &= 3;
                language = dataIn.readByte();
                savedValue = dataIn.readByte();
                level = dataIn.readByte();
            }
            catch (IOException ex)
            {
                quality = 1;
                soundEnabled = false;
                language = 0;
            }
        }
        catch (RecordStoreException rse)
        {
            // no stored settings yet: write defaults as a new record
            quality = 1;
            soundEnabled = false;
            language = defaultLanguage;
            saveData[13] = -1;
            saveSettings(true);
            storeError = true;
        }

        try
        {
            if (re != null) re.destroy();
            if (rs != null) rs.closeRecordStore();
        }
        catch (RecordStoreException rse) { }

    }

    public static final void saveSettings(boolean mode)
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

                dataOut.writeInt(highScore);
                dataOut.writeBoolean(tutorialDone);
                dataOut.writeBoolean(hintShown);
                int b = 0;
                if (soundEnabled) b = 1;
                dataOut.writeByte(b);
                b = 0;

                if (musicEnabled) b = 1;
                dataOut.writeByte(b);
                dataOut.writeByte(quality);
                dataOut.writeByte(language);
                dataOut.writeByte(savedValue);
                dataOut.writeByte(level);

                byte[] dataBytes = out.toByteArray();
                if (mode)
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
        long time = System.currentTimeMillis();

        if (n < 0 || n >= 17 || !soundEnabled || tracks[n] == null) return true;
        if (n <= 1) stopAllTracks();
        tracks[n].play(-1, -1, mode);

        return true;
    }

    public static final boolean isTrackPlaying(int n)
    {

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
        for (int i = 1; i < 17; i++)
        {
            stopTrack(i);
        }
    }

    public static final void resumePending()
    {
        if (pendingTrack < 0 || !startTrack(pendingTrack, pendingLoop)) return;
        pendingTrack = -1;
    }

    public static final int loadTrack(int n, int n2, int n3)
    {
        String track;
        switch (n)
        {
            case 0:
                track = "LOGO";
                break;
            case 1:
                track = "MENU";
                break;
            case 5:
                track = "ATCK_BOW";
                break;
            case 10:
                track = "LEVEL_LOSE";
                break;
            default:
                return 1;
        }

        if (tracks[n] == null)
        {
            tracks[n] = new MidiPlayer();
            tracks[n].load(n2, n3, track);
            return 0;
        }
        else
        {
            return 1;
        }
    }

    public static final int unloadTrack(int n)
    {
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
    public static final int isqrt(int n1)
    {
        int n2 = 0;
        int n3 = n1 < 3 ? n1 : n1 / 3;
        int n4 = 10;

        while (n4-- > 0 && n2 != n3)
        {
            n2 = n3;
            n3 = (n3 + n1 / n3) >> 1;
        }

        return n3;
    }

    // vector of the given length along (n, n2), scaled by 1024
    public static final int[] vectorTo(int n, int n2, int length)
    {
        int n3;

        if ((n3 = isqrt(n * n + n2 * n2)) != 0)
        {
            n3 = (length << 10) / n3;
            vectorResult[0] = n * n3;
            vectorResult[1] = n2 * n3;
        }
        else
        {
            vectorResult[0] = 0;
            vectorResult[1] = 0;
        }

        return vectorResult;
    }

    // approximate angle in degrees of (n, n2), from a lookup on the slope ratio
    public static final int angleOf(int n, int n2)
    {
        int n4 = 0;
        boolean b = false;
        int i;

        if (n == 0)
        {
            if (n2 == 0) return 0;
            return n2 > 0 ? 90 : 270;
        }

        if ((i = Math.abs(n2) * 1000 / Math.abs(n)) > 1000)
        {
            n4 += 45;
            i = Math.abs(n) * 1000 / Math.abs(n2);
            b = true;
        }

        if (i > 900)
        {
            n4 += (b ? 2 : 40);
        }
        else if (i > 850)
        {
            n4 += (b ? 5 : 40);
        }
        else if (i > 700)
        {
            n4 += (b ? 10 : 35);
        }
        else if (i > 600)
        {
            n4 += (b ? 14 : 31);
        }
        else if (i > 500)
        {
            n4 += (b ? 18 : 27);
        }
        else if (i > 400)
        {
            n4 += (b ? 24 : 21);
        }
        else if (i > 300)
        {
            n4 += (b ? 28 : 17);
        }
        else if (i > 200)
        {
            n4 += (b ? 34 : 11);
        }
        else
        {
            n4 += (b ? 39 : 6);
        }

        if (n2 < 0)
        {
            if (n > 0)
            {
                n4 = 360 - n4;
            }
            else
            {
                n4 += 180;
            }
        }
        else
        {
            if (n < 0)
            {
                if (n2 == 0)
                {
                    n4 += 180;
                }
                else
                {
                    n4 = 180 - n4;
                }
            }
        }

        return n4;
    }

    public GameCanvas app;

    public UiCore(GameCanvas _app)
    {
        super();
        app = _app;
    }

    public final void run()
    {
        soundEnabled = true;
        loadTrack(0, 0, 0);
        loadTrack(1, 0, 0);
        app.setState(64);
        app = null;
    }

    static
    {
        defaultLanguage = 0;
        flagByte = false;
        level = 0;
        version = "1.1.3";
        soundEnabled = true;
        storeError = false;
        musicEnabled = true;
        saveData = new byte[14];
        hintShown = false;
        tutorialDone = false;
        font = Font.getFont(64, 1, 8);
        tracks = new MidiPlayer[17];
        pendingTrack = -1;
        pendingLoop = false;
        charAvgWidth = 9;
        lineHeight = 15;
        alignLeft = 0;
        alignCenter = 1;
        alignDefault = alignCenter;
        padX = 2;
        padY = 2;
        wrappedLines = new String[64];
        lineBuffer = new StringBuffer();
        wordBuffer = new StringBuffer();
    }
}

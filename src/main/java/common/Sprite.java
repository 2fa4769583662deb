/*
 * Loads one sprite's frame and animation tables from the shared IMGZ resource and draws its frames
 * from a single sheet image. The constructor finds the sprite's name in the index that
 * UiCore.loadImages built and skips to that entry's offset. It reads a frame table and then a
 * table of animation sequences, and finally takes the given image or loads one by name.
 * getFrameIndex turns a time in ticks and a sequence number into a frame number, which drawFrame
 * then draws clipped out of the sheet.
 */
package common;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Sheet that holds every frame; drawFrame shows one region of it at a time.
     */
    public Image image;
    private int frameCount;
    private int[] offsetX;
    private int[] offsetY;
    /**
     * Size of each frame's region in the sheet, used as the clip rectangle.
     */
    public int[] clipWidth;
    public int[] clipHeight;
    /**
     * Per-frame point subtracted from the draw position; it is stored on disk offset by 127.
     */
    public int[] anchorX;
    public int[] anchorY;
    private int sequenceCount;
    private int[] sequenceStart;
    private int[] sequenceLength;
    /**
     * Ticks each frame is shown, one more than the stored byte.
     */
    private int[] sequenceDelay;
    /**
     * Ticks in one pass of a sequence, equal to delay times length.
     */
    private int[] sequenceTotal;
    private boolean[] sequenceLoop;
    /**
     * Frame numbers of all sequences laid end to end; sequenceStart gives each sequence's first
     * slot.
     */
    private int[] frameIndexes;

    public Sprite(String name, Image img)
    {
        super();
        int index = -1;

        // The last matching name wins. With no match, index stays -1 and the offset lookup throws;
        // the catch below prints the name and leaves the arrays unset.
        for (int i = 0; i < UiCore.imageCount; i++)
        {
            if (UiCore.imageNames[i].equals(name))
            {
                index = i;
            }
        }

        try
        {
            StringBuffer sb = new StringBuffer();
            // Opens IMGZ from its start, because imageOffsets are measured from the beginning of
            // the file.
            DataInputStream dataIn = new DataInputStream(sb.getClass().getResourceAsStream("/IMGZ"));
            dataIn.skipBytes(UiCore.imageOffsets[index]);
            int format = dataIn.readUnsignedByte();
            frameCount = dataIn.readUnsignedByte();
            offsetX = new int[frameCount];
            offsetY = new int[frameCount];
            clipWidth = new int[frameCount];
            clipHeight = new int[frameCount];
            anchorX = new int[frameCount];
            anchorY = new int[frameCount];

            for (int i = 0; i < frameCount; i++)
            {
                // Format 1 stores each frame field as one unsigned byte, and any other format as
                // an unsigned two-byte value. Anchors subtract 127 either way, so a stored 130
                // means 3.
                if (format == 1)
                {
                    offsetX[i] = dataIn.readUnsignedByte();
                    offsetY[i] = dataIn.readUnsignedByte();
                    clipWidth[i] = dataIn.readUnsignedByte();
                    clipHeight[i] = dataIn.readUnsignedByte();
                    anchorX[i] = dataIn.readUnsignedByte() - 127;
                    anchorY[i] = dataIn.readUnsignedByte() - 127;
                }
                else
                {
                    offsetX[i] = dataIn.readUnsignedShort();
                    offsetY[i] = dataIn.readUnsignedShort();
                    clipWidth[i] = dataIn.readUnsignedShort();
                    clipHeight[i] = dataIn.readUnsignedShort();
                    anchorX[i] = dataIn.readUnsignedShort() - 127;
                    anchorY[i] = dataIn.readUnsignedShort() - 127;
                }
            }

            sequenceCount = dataIn.readUnsignedByte();
            int indexCount = dataIn.readUnsignedByte();
            sequenceStart = new int[sequenceCount];
            sequenceLength = new int[sequenceCount];
            sequenceTotal = new int[sequenceCount];
            sequenceDelay = new int[sequenceCount];
            sequenceLoop = new boolean[sequenceCount];
            frameIndexes = new int[indexCount];
            int start = 0;

            for (int i = 0; i < sequenceCount; i++)
            {
                sequenceLength[i] = dataIn.readUnsignedByte();
                // Starts accumulate the lengths, so lengths 3 and 2 give starts 0 and 3.
                sequenceStart[i] = start;
                start += sequenceLength[i];
                int loopFlag = dataIn.readUnsignedByte();
                sequenceLoop[i] = (loopFlag != 0);
                sequenceDelay[i] = dataIn.readUnsignedByte();
                // The stored delay is one less than the ticks per frame, so a stored 0 means each
                // frame lasts one tick.
                sequenceDelay[i]++;
                sequenceTotal[i] = sequenceDelay[i] * sequenceLength[i];


                for (int j = 0; j < sequenceLength[i]; j++)
                {
                    frameIndexes[j + sequenceStart[i]] = dataIn.readUnsignedByte();
                }
            }

            dataIn.close();

            // Without a given image, one is loaded from the sprite's name at the resource root.
            if (img == null)
            {
                image = UiCore.loadImage(name);
            }
            else
            {
                image = img;
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Sprite load error: ").append(name).toString());
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
        // The method shifts by the anchor, clips to the frame's rectangle, and draws the whole
        // sheet moved back by the frame's source offset, so only that frame shows. The clip stays
        // set afterwards.
        x -= anchorX[frame];
        y -= anchorY[frame];

        g.setClip(x, y, clipWidth[frame], clipHeight[frame]);
        g.drawImage(image, x - offsetX[frame], y - offsetY[frame], 0);
    }

    public final int getFrameIndex(int time, int seq)
    {
        // Negative times count the same as positive ones.
        if (time < 0)
        {
            time = -time;
        }
        // Looping sequences wrap time, while others hold their last frame. With delay 2 and length
        // 3 the total is 6: time 7 loops to 1 and shows slot 0, while without looping it clamps to
        // 5 and shows slot 2. A looping sequence of length 0 makes the modulo throw.
        if (sequenceLoop[seq])
        {
            time %= sequenceTotal[seq];
        }
        else if (time >= sequenceTotal[seq])
        {
            time = sequenceTotal[seq] - 1;
        }

        return frameIndexes[sequenceStart[seq] + time / sequenceDelay[seq]];
    }

}

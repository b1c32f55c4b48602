/*
 * An animated, positioned game object drawn from a shared image and three tables read by
 * IconSheets.loadSprite: parts (image regions), frames (a box row, a hit row, then part
 * placements) and animation sequences. applyConfig sets the position and behaviour flags from a
 * level record. Each draw call picks the current frame, refreshes the box and hit offsets that the
 * bound getters read, paints each part relative to the TileMap camera and advances the animation.
 * Patrolling sprites step via updateMoves and return via moveHome or updateTimer, using home
 * values stored by applyConfig.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private Image image;
    /**
     * One 6-byte row per part: bytes 0 and 1 are the extents used for vertical and horizontal
     * flips, and bytes 2 to 5 are the source x and y as 16-bit pairs.
     */
    private byte[][] partData;
    private byte[][][] frameData;
    /**
     * One row per frame set. Each entry is a frame index read as unsigned and is shown for two
     * draw calls.
     */
    private byte[][] frameSequences;

    /**
     * Counts half-steps; draw uses entry animFrame >> 1 of the current sequence.
     */
    public byte animFrame = 0;
    public short posX = 0;
    public short posY = 0;
    public byte frameSet = 0;

    /**
     * Recomputed by updateVisibility on every draw. hidden is the explicit switch read by isShown
     * and written by setVisible.
     */
    public boolean visible = false;
    public boolean hidden = false;
    public boolean flipX = false;
    public boolean fixedPath = false;
    public boolean isStatic = false;
    public boolean isRoot = false;
    public boolean isChest = false;
    public boolean isZone = false;
    public boolean isTrigger = false;
    public boolean isSpecial = false;

    /**
     * -127 means unset; getCueId also returns it for sprites that are neither root nor static.
     */
    private byte cueId = -127;
    /**
     * Shared storage for the chest id and the trigger id; the getters tell the two apart by the
     * flags.
     */
    private short triggerId = -127;

    /**
     * These four bytes are filled only for chests; -100 means unset.
     */
    public byte contentGroup = -100;
    public byte contentValue = -100;
    public byte contentExtra = -100;
    public byte contentIndex = -100;
    public byte hitLeft = -100;
    public byte hitTop = -100;
    /**
     * Set only for zones, from config byte 13.
     */
    public byte zoneTriggerId = -1;
    /**
     * updateTimer compares resetTicks against resetDelay << 4.
     */
    public int resetDelay;
    public int resetTicks;
    public byte pauseFlag = 0;

    /**
     * Set only by the fixedPath branch of applyConfig; resetState and moveHome return the sprite
     * here.
     */
    private int homeX;
    private int homeY;
    public byte speed;

    /**
     * Signed pixels moved per updateMoves call, negated at the end of each range. homeStepX and
     * homeStepY keep the starting signs so resetState can restore them.
     */
    private byte moveStepX;
    private byte moveStepY;
    private byte moveRangeX;
    private byte moveRangeY;
    private byte homeStepX;
    private byte homeStepY;
    private byte moveCountX;
    private byte moveCountY;
    public byte facingDir = -1;

    /**
     * Offsets used by updateVisibility; applyConfig takes them from config bytes 3 to 6 unless the
     * sprite is a zone, which zeroes them.
     */
    public short boundLeft = 0;
    public short boundTop = -20;
    public short boundRight = 13;
    public short boundBottom = -30;

    /**
     * Overwritten by draw from the current frame's first two rows; for zones, applyConfig sets the
     * box fields from config. The getters add these values to the position.
     */
    private short rectTopEdge = 0;
    private short rectLeftEdge = -6;
    private short rectRight = 6;
    private short rectBottom = -5;
    private short hitOffsetBottom = 2;
    private short hitOffsetLeft = -7;
    private short hitOffsetRight = 7;
    private short hitOffsetTop = -7;

    private int animCounter;

    /**
     * The transform passed to UiPainter for the most recent part drawn.
     */
    public int renderFlags = 0;
    public boolean mirrorAll = false;

    /**
     * Stores the references without copying, which lets copyOf share tables between sprites.
     */
    public Sprite(Image image, byte[][] partData, byte[][][] frameData, byte[][] frameSequences)
    {
        this.animFrame = 0;
        this.posX = 0;
        this.posY = 0;
        this.frameSet = 0;
        this.image = image;
        this.partData = partData;
        this.frameData = frameData;
        this.frameSequences = frameSequences;
    }

    /**
     * config[0] is the frame set and config[1..2] hold the flag bits. Only the first matching
     * branch (boss, root or static, fixedPath, isChest, trigger) reads further bytes. So config
     * needs 14 bytes for a boss, 8 for root or static, 12 for fixedPath, 13 for isChest and 9 for
     * a trigger.
     */
    public final void applyConfig(short[] pos, byte[] config)
    {
        this.posX = pos[0];
        this.posY = pos[1];
        this.frameSet = config[0];

        short flags = (short)MathUtil.combineBytes(config[1], config[2]);
        this.hidden = (flags & 1) != 0;
        this.flipX = (flags & 2) != 0;
        this.fixedPath = (flags & 4) != 0;
        this.isStatic = (flags & 8) != 0;
        this.isRoot = (flags & 0x10) != 0;
        this.isChest = (flags & 0x20) != 0;
        this.isZone = (flags & 0x40) != 0;
        this.isTrigger = (flags & 0x80) != 0;
        this.isSpecial = (flags & 0x100) != 0;

        if (!this.isZone)
        {
            this.boundLeft = config[3];
            this.boundTop = config[4];
            this.boundRight = config[5];
            this.boundBottom = config[6];
        }

        if (this.isZone)
        {
            this.boundLeft = 0;
            this.boundTop = 0;
            this.boundRight = 0;
            this.boundBottom = 0;

            this.hidden = true;
            this.rectTopEdge = (short)MathUtil.combineBytes(config[3], config[4]);
            this.rectLeftEdge = (short)MathUtil.combineBytes(config[5], config[6]);
            this.rectRight = (short)MathUtil.combineBytes(config[7], config[8]);
            this.rectBottom = (short)MathUtil.combineBytes(config[9], config[10]);
            this.hitLeft = config[11];
            this.hitTop = config[12];
            this.zoneTriggerId = config[13];
        }
        else if (this.isRoot || this.isStatic)
        {
            this.cueId = config[7];
        }
        else if (this.fixedPath)
        {
            this.homeX = pos[0];
            this.homeY = pos[1];

            this.speed = config[7];
            this.moveStepX = config[8];
            this.moveStepY = config[9];
            this.homeStepX = this.moveStepX;
            this.homeStepY = this.moveStepY;

            this.moveRangeX = config[10];
            this.moveRangeY = config[11];

            // A resetDelay of 24 makes updateTimer reset the sprite after 384 ticks.
            this.resetTicks = 0;
            this.resetDelay = 24;
        }
        else if (this.isChest)
        {
            this.triggerId = (short)MathUtil.combineBytes(config[7], config[8]);

            this.contentGroup = config[9];
            this.contentIndex = config[10];
            this.contentValue = config[11];
            this.contentExtra = config[12];

            if (SmsPayCanvas.isDone(this.triggerId))
            {
                this.hidden = true;
            }
        }
        else if (this.isTrigger)
        {
            this.triggerId = (short)MathUtil.combineBytes(config[7], config[8]);
            if (SmsPayCanvas.isTriggerDone(this.triggerId) && this.triggerId != -1)
            {
                this.hidden = true;
            }
        }
    }

    /**
     * The copy shares the image and tables but starts with default state, so its position, flags
     * and bounds must be set again, for example by applyConfig.
     */
    public static Sprite copyOf(Sprite origin)
    {
        return new Sprite(origin.image, origin.partData, origin.frameData, origin.frameSequences);
    }

    /**
     * A hidden sprite is never visible. Otherwise the four tests, pairing the bound fields with
     * posX and posY as written, must all pass against a 240 by 320 window at the camera. For
     * example, with camera x 0, boundTop 0 and posX 250, the test 250 <= 240 fails.
     */
    public final boolean updateVisibility()
    {
        return (this.visible = this.hidden ? false : this.boundRight + this.posX >= TileMap.getCameraX()
                && this.boundTop + this.posX <= TileMap.getCameraX() + 240
                && this.boundLeft + this.posY >= TileMap.getCameraY()
                && this.boundBottom + this.posY <= TileMap.getCameraY() + 320);
    }

    /**
     * Also restarts the animation at step 0 of the given frame set.
     */
    public final void setPosition(int x, int y, byte frameSet)
    {
        this.posX = (short)x;
        this.posY = (short)y;
        resetAnimation(frameSet);
    }

    /**
     * For slots 0 and 1, after a draw, a posX of 100 gives a hit left of 89 and a hit right of
     * 115.
     */
    public final int getHitLeft()
    {
        return this.posX + this.hitOffsetLeft;
    }

    public final int getHitTop()
    {
        return this.posY + this.hitOffsetTop;
    }

    public final int getHitRight()
    {
        return this.posX + this.hitOffsetRight;
    }

    public final int getHitBottom()
    {
        return this.posY + this.hitOffsetBottom;
    }

    /**
     * These values are current only after a draw, or as set from config for zones.
     */
    public final int getBoundLeft()
    {
        return this.posX + this.rectLeftEdge;
    }

    public final int getBoundBottom()
    {
        return this.posY + this.rectBottom;
    }

    public final int getBoundRight()
    {
        return this.posX + this.rectRight;
    }

    public final int getBoundTop()
    {
        return this.posY + this.rectTopEdge;
    }

    public final boolean isFacing(byte kind)
    {
        return this.facingDir == kind;
    }

    /**
     * For other kinds, this returns -127, the same value as an unset cue.
     */
    public final int getCueId()
    {
        if (this.isRoot || this.isStatic)
        {
            return this.cueId;
        }

        return -127;
    }

    public final short getChestId()
    {
        if (this.isChest)
        {
            return this.triggerId;
        }

        return -127;
    }

    public final short getTriggerId()
    {
        if (this.isTrigger)
        {
            return this.triggerId;
        }

        return -127;
    }

    public final void setPosX(int x)
    {
        this.posX = (short)x;
    }

    public final void setPosY(int y)
    {
        this.posY = (short)y;
    }

    public final void resetAnimation(byte frameSet)
    {
        this.animFrame = 0;
        this.animCounter = 0;
        this.frameSet = frameSet;
    }

    /**
     * Keeps animFrame, so the new sequence continues at the same step, unlike resetAnimation.
     */
    public final void setFrameSet(byte frameSet)
    {
        this.animCounter = 0;
        this.frameSet = frameSet;
    }

    public final boolean isFrameSet(byte frameSet)
    {
        return frameSet == this.frameSet;
    }

    public final void moveX(int dx)
    {
        this.posX += dx;
    }

    public final void moveY(int dy)
    {
        this.posY += dy;
    }

    public final boolean isShown()
    {
        return !this.hidden;
    }

    public final void setVisible(boolean visible)
    {
        this.hidden = !visible;
    }

    private void advanceFrame()
    {
        this.animFrame = (byte)(this.animFrame + 1);
        // A sequence of 3 entries wraps after 6 calls, with animFrame running from 0 to 5.
        if (this.animFrame >= this.frameSequences[this.frameSet].length << 1)
        {
            this.animFrame = 0;
        }
    }

    /**
     * Counts only calls made while visible with animFrame at 0. Because draw advances after
     * painting, this happens once per full loop when it is called between draws. With frameCount
     * 3, it returns true on the third such call and starts counting again.
     */
    public final boolean hasPassedFrames(int frameCount)
    {
        if (this.visible && this.animFrame == 0)
        {
            this.animCounter++;
            if (this.animCounter >= frameCount)
            {
                this.animCounter = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns at once for sprites off screen or hidden, so these neither paint nor animate.
     */
    public final void draw(Graphics g)
    {
        if (!updateVisibility())
        {
            return;
        }

        if (this.frameSet >= this.frameSequences.length)
        {
            System.out.println("now_A = " + frameSet);
            System.out.println("ALength = " + frameSequences.length);
            System.out.println("画画数组越界了。。。。");
        }

        // 取当前帧
        short frame = MathUtil.toUnsigned(this.frameSequences[this.frameSet][this.animFrame >> 1]);
        // Row 0 of the frame holds the box edges and row 1 the hit offsets.
        this.rectTopEdge = this.frameData[frame][0][0];
        this.rectLeftEdge = this.frameData[frame][0][1];
        this.rectRight = this.frameData[frame][0][2];
        this.rectBottom = this.frameData[frame][0][3];

        this.hitOffsetBottom = this.frameData[frame][1][0];
        this.hitOffsetLeft = this.frameData[frame][1][1];
        this.hitOffsetRight = this.frameData[frame][1][2];
        this.hitOffsetTop = this.frameData[frame][1][3];
        // Slots 0 and 1 of IconSheets.sprites always use these fixed hit offsets, whatever the
        // frame says.
        if (this == IconSheets.sprites[0] || this == IconSheets.sprites[1])
        {
            this.hitOffsetBottom = 3;
            this.hitOffsetLeft = -11;
            this.hitOffsetRight = 15;
            this.hitOffsetTop = -8;
        }

        // Rows from index 2 onward place parts: byte 0 is the part index, byte 1 the transform
        // kind, and bytes 2 to 5 the x and y offsets as 16-bit pairs.
        int count = this.frameData[frame].length;
        for (int i = 2; i < count; i++)
        {
            int drawX = this.posX + (short)MathUtil.combineBytes(this.frameData[frame][i][2], this.frameData[frame][i][3]) - TileMap.getCameraX();
            int drawY = this.posY + (short)MathUtil.combineBytes(this.frameData[frame][i][4], this.frameData[frame][i][5]) - TileMap.getCameraY();
            switch(this.frameData[frame][i][1])
            {
                case 0: // None
                    this.renderFlags = 0;
                    break;

                case 1: // Flip vertical
                    this.renderFlags = 16384;
                    // Shifts the draw position by the part's extent along the flipped axis, using
                    // byte 0 for Y and byte 1 for X.
                    drawY -= MathUtil.toUnsigned(this.partData[this.frameData[frame][i][0]][0]);
                    break;

                case 2: // Mirror
                    this.renderFlags = 8192;
                    drawX -= MathUtil.toUnsigned(this.partData[this.frameData[frame][i][0]][1]);
                    break;

                case 3: // Mirror and flip vertical
                    this.renderFlags = 24576;
                    drawX -= MathUtil.toUnsigned(this.partData[this.frameData[frame][i][0]][1]);
                    drawY -= MathUtil.toUnsigned(this.partData[this.frameData[frame][i][0]][0]);
                    break;
            }
            // This replaces the flag after the switch, so the case's position shifts remain; a
            // case-0 part is mirrored with no X shift.
            if (this.mirrorAll)
            {
                this.renderFlags = 8192;
            }
            UiPainter.drawImageRegionClipped(g,
                                         this.image,
                                         (short)MathUtil.combineBytes(this.partData[this.frameData[frame][i][0]][2], this.partData[this.frameData[frame][i][0]][3]),
                                         (short)MathUtil.combineBytes(this.partData[this.frameData[frame][i][0]][4], this.partData[this.frameData[frame][i][0]][5]),
                                         MathUtil.toUnsigned(this.partData[this.frameData[frame][i][0]][1]),
                                         MathUtil.toUnsigned(this.partData[this.frameData[frame][i][0]][0]),
                                         this.renderFlags,
                                         drawX,
                                         drawY);
        }

        advanceFrame();
    }

    /**
     * Each axis patrols independently. With a step of 2 and a range of 3, the count reaches 4
     * after four moves of 2 pixels, then the step flips and the count restarts.
     */
    public final void updateMoves()
    {
        if (this.moveStepX != 0)
        {
            this.moveCountX++;
            moveX(this.moveStepX);
            if (this.moveCountX > this.moveRangeX)
            {
                this.moveCountX = 0;
                this.moveStepX = (byte)-this.moveStepX;
            }
        }

        if (this.moveStepY != 0)
        {
            this.moveCountY++;
            moveY(this.moveStepY);
            if (this.moveCountY > this.moveRangeY)
            {
                this.moveCountY = 0;
                this.moveStepY = (byte)-this.moveStepY;
            }
        }
    }

    /**
     * Resets after resetDelay * 16 ticks; with 24, that is the 385th call.
     */
    public final void updateTimer()
    {
        this.resetTicks = this.resetTicks + 1;
        if (this.resetTicks > this.resetDelay << 4)
        {
            resetState();
        }
    }

    /**
     * Unhides the sprite and puts it back at home with its starting steps and zeroed counters.
     */
    private void resetState()
    {
        this.resetTicks = 0;
        this.hidden = false;
        this.pauseFlag = 0;
        setPosX(this.homeX);
        setPosY(this.homeY);
        this.moveStepX = this.homeStepX;
        this.moveStepY = this.homeStepY;
        this.moveCountX = 0;
        this.moveCountY = 0;
    }

    /**
     * Moves 2 pixels per axis toward home and snaps there once both axes are within 1 pixel. For
     * example, posX 103 with homeX 100 moves to 101, and then resetState runs if Y is also close.
     */
    public final void moveHome()
    {
        if (this.posX > this.homeX)
        {
            moveX(-2);
        }
        else if (this.posX < this.homeX)
        {
            moveX(2);
        }

        if (this.posY > this.homeY)
        {
            moveY(-2);
        }
        else if (this.posY < this.homeY)
        {
            moveY(2);
        }

        if (Math.abs(this.posX - this.homeX) < 2 && Math.abs(this.posY - this.homeY) < 2)
        {
            resetState();
        }
    }
}

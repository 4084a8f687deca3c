/*
 * Loads a level's sprite records and turns them into actors. It lends those actors from a fixed
 * pool of 105 when a record comes into the 240x320 view, then draws them and moves the camera.
 * load copies a buffer of 19-byte records and computes each record's offset and its visibility
 * bounds of 150 pixels either side of its position. followHero and updateSprites spawn visible
 * records through spawnSprite and then move the camera toward an actor. Record 0 is kept inside
 * the screen and map edges. All state is static and shared, so load must run before the other
 * methods, and the constructor must fill the pool before any spawn.
 */
package gamePackage;

public final class LevelScene {
    static int cameraX = 0;
    static int cameraY = 0;

    /**
     * POOL_SIZE also sizes spriteTypeCodes, and load appends to it without resetting
     * spriteTypeCount, so the 105 entries are shared by every load call.
     */
    private static int POOL_SIZE = 105;
    private static Actor[] spritePool = new Actor[POOL_SIZE];
    private static short[] poolSpriteIds = new short[POOL_SIZE];
    /**
     * A slot is free when poolInUse is false; poolSpriteIds holds the record index that borrowed
     * it, or -1 when free.
     */
    private static boolean[] poolInUse = new boolean[POOL_SIZE];

    // Active object array (indexed by sprite ID)
    static Actor[] sprites;

    /**
     * Kept outside the sprites array; updateSprites resets it and restoreInitialData hides it by
     * clearing flags[3].
     */
    private static Actor heroSprite = new Actor();

    // Number of sprite records in the level data
    static int spriteCount;

    // Sprite sheets; images are dropped in resetPool and reselected in updateSprites
    static SpriteSheet[] sheets;

    // Current level sprite data (copy for runtime)
    private static byte[] spriteData;
    // Original sprite data (for resetting)
    private static byte[] initialData;
    // Snapshot copied back by restoreInitialData
    private static byte[] scratchData;
    // Byte offset per sprite into spriteData
    private static int[] spriteOffsets;
    // [x1,y1,x2,y2] visibility bounds for each sprite
    private static int[][] spriteBounds;

    /**
     * Only counted down by one per non-instant camera move while positive.
     */
    private static int pendingY;
    private static int pendingX;

    public static int[] spriteTypeCodes = new int[POOL_SIZE];
    public static int spriteTypeCount = 0;

    /**
     * Set by lockCamera and cleared by unlockCamera; while set, non-instant moves keep cameraX
     * between minCameraX and maxCameraX.
     */
    private static boolean clampX = false;
    /**
     * Previous camera position, used so moveCamera sets levelLoading only when the camera has
     * moved.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    static int minCameraX;
    static int maxCameraX;

    /**
     * Creating the pool actors here is required, because spawnSprite calls reset on the slot it
     * takes.
     */
    public LevelScene() {
        for (int i = 0; i < POOL_SIZE; i++) {
            spritePool[i] = new Actor();
            poolSpriteIds[i] = -1;
            poolInUse[i] = false;
        }
    }

    /**
     * Takes the first free slot scanning from 0, resets its actor and loads it from the record's
     * bytes.
     */
    private static Actor spawnSprite(int index) {
        Actor sprite = null;
        for (int i = 0; i < POOL_SIZE; i++) {
            if (!poolInUse[i]) {
                poolSpriteIds[i] = (short)index;
                poolInUse[i] = true;
                spritePool[i].reset();
                sprite = spritePool[i];
                break;
            }
        }
        sprites[index] = sprite;
        // with every pool slot in use it stays unspawned until one is free
        if (sprite != null)
            sprite.load(spriteData, spriteOffsets[index]);
        return sprite;
    }

    /**
     * Drops the sheet images and forgets spawned actors of records above 1 whose spawnDelay is 0,
     * then frees every slot. Records 0 and 1 and the pre-allocated types (spawnDelay 1) keep their
     * actors.
     */
    public static void resetPool() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++)
                sheets[i].image = null;
        }
        if (sprites != null) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && i > 1 && sprites[i].spawnDelay == 0)
                    sprites[i] = null;
            }
        }
        for (int i = 0; i < POOL_SIZE; i++) {
            poolSpriteIds[i] = -1;
            poolInUse[i] = false;
        }
    }

    /**
     * Restores the level to its loaded state, reloads the surviving actors from the fresh bytes
     * and spawns what is in view. It then jumps the camera to record 0.
     */
    public final void updateSprites() {
        // Reselect the sheets' images
        for (int i = 0; i < sheets.length; i++)
            sheets[i].selectImage();

        // Reset actors
        heroSprite.reset();
        sprites[0].reset();

        // Restore level data
        System.arraycopy(initialData, 0, spriteData, 0, initialData.length);
        // Resetting scratchData too means a later restoreInitialData reverts to these level-start
        // bytes.
        System.arraycopy(initialData, 0, scratchData, 0, initialData.length);

        // Reload all active sprites
        for (int i = 0; i < spriteCount; i++) {
            Actor s;
            if ((s = sprites[i]) != null)
                s.load(spriteData, spriteOffsets[i]);
        }

        // Spawn visible sprites
        for (int i = 0; i < spriteCount; i++) {
            // Visibility is tested against the camera before the jump below, so records visible
            // only at the new position spawn later in followHero.
            if (isVisible(cameraX, cameraY, i) && sprites[i] == null) {
                spawnSprite(i);
            }
        }

        // Center camera on hero
        moveCamera(true, sprites[0]);
    }

    /**
     * Every 19 bytes form one record, and trailing bytes that cannot fill a record are ignored;
     * for example, len 400 gives 21 records and skips 1 byte. data must hold at least len bytes.
     * Always returns 0.
     */
    public static int load(byte[] data, int len) {
        initialData = new byte[len];
        scratchData = new byte[len];
        spriteData = new byte[len];
        System.arraycopy(data, 0, spriteData, 0, len);
        System.arraycopy(spriteData, 0, initialData, 0, len);

        spriteCount = len / 19;
        spriteOffsets = new int[spriteCount];
        spriteBounds = new int[spriteCount][];
        sprites = new Actor[spriteCount];

        int offset = 0;
        for (int i = 0; i < spriteCount; i++) {
            spriteOffsets[i] = offset;

            // First 2 sprites are always allocated
            if (i <= 1) {
                sprites[i] = new Actor();
            } else {
                // The type code is the record's first byte, read as a signed byte. These types get
                // their own actor with spawnDelay 1, which resetPool and restoreInitialData leave
                // in place.
                int type = spriteData[i * 19];
                if (type == 7 || type == 25 || type == 1 || type == 98 || type == 97) {
                    sprites[i] = new Actor();
                    sprites[i].spawnDelay = 1;
                }
            }

            // Calculate bounding box: sprite position +/- 150px
            spriteBounds[i] = new int[4];
            // The shorts at record offsets 7 and 9 give the position; for example, an x of 500
            // yields horizontal bounds 350 to 650.
            spriteBounds[i][0] = GameCanvas.readShortFromBytes(spriteData, offset + 7) - 150;
            spriteBounds[i][1] = GameCanvas.readShortFromBytes(spriteData, offset + 9) - 150;
            spriteBounds[i][2] = GameCanvas.readShortFromBytes(spriteData, offset + 7) + 150;
            spriteBounds[i][3] = GameCanvas.readShortFromBytes(spriteData, offset + 9) + 150;

            spriteTypeCodes[spriteTypeCount] = spriteData[offset];
            spriteTypeCount++;
            offset += 19;
        }
        return 0;
    }

    /**
     * Only actors with flags[3] set are drawn. Going from the highest index down makes lower-index
     * records appear on top, and the full-screen clip is restored afterward.
     */
    public static void renderSprites() {
        int[] renderOrder = new int[20];

        // Pass 1: draw active sprites from last to first
        for (int i = spriteCount - 1; i >= 0; i--) {
            Actor s;
            if ((s = sprites[i]) != null && s.flags[3])
                s.render(cameraX, cameraY);
        }

        // Pass 2: renderOrder is never filled, so this draws nothing
        for (int i = 1; i < renderOrder.length; i++) {
            Actor s;
            if (renderOrder[i - 1] != 0 && (s = sprites[renderOrder[i - 1]]) != null && s.flags[3])
                s.render(cameraX, cameraY);
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Record 28 counts as visible wherever the camera is. Otherwise the record's bounds must
     * overlap the 240x320 view; for bounds 350..650, camX 100 fails because 340 < 350, while camX
     * 120 passes.
     */
    private static boolean isVisible(int camX, int camY, int index) {
        if (index == 28)
            return true;

        if (camX <= spriteBounds[index][2] && camY <= spriteBounds[index][3] &&
            camX + 240 >= spriteBounds[index][0] && camY + 320 >= spriteBounds[index][1])
            return true;

        return false;
    }

    /**
     * Returns the highest-index drawn actor other than self that overlaps it and has a listed
     * type; types 12 and 14 match only when params[1] is 0. Returns null when there is no match.
     */
    static Actor findCollider(Actor self) {
        for (int i = spriteCount - 1; i >= 0; i--) {
            Actor s;
            if ((s = sprites[i]) != null && s.flags[3] && s != self && (s.type <= 1
                || (s.type == 12 && s.params[1] == 0)
                || s.type == 2
                || s.type == 15
                || (s.type == 14 && s.params[1] == 0)
                || s.type == 13
                || s.type == 11
                || s.type == 31) && self.overlaps(s))
                return s;
        }
        return null;
    }

    /**
     * Spawns any visible unspawned record and updates every actor held, including ones that have
     * left the view. It then eases the camera toward the actor at GameCanvas.cameraSlot.
     */
    public final void followHero() {
        for (int i = spriteCount - 1; i >= 0; i--) {
            Actor s = sprites[i];
            if (isVisible(cameraX, cameraY, i) && s == null) {
                s = spawnSprite(i);
            }
            if (s != null) {
                s.update();
            }
        }
        moveCamera(false, sprites[GameCanvas.cameraSlot]);
    }

    /**
     * Returns delta unchanged when it does not exceed the speed heroPos in size; otherwise it
     * steps by 1, 2, 4 or 10 plus the speed. For example, delta 20 with heroPos 3 becomes 17,
     * which falls in the 4 band, giving 4+3 = 7. Delta -5 with heroPos 0 gives -2.
     */
    private static int clampDelta(int delta, int heroPos) {
        if (Math.abs(delta) > Math.abs(heroPos)) {
            if (heroPos != 0 && delta / heroPos > 0)
                delta -= heroPos;
            if (delta > 0) {
                if (delta < 3) delta = 1;
                else if (delta < 8) delta = 2;
                else if (delta < 32) delta = 4;
                else delta = 10;
                if (heroPos > 0) delta += heroPos;
            } else {
                if (delta > -2) delta = -1;
                else if (delta > -8) delta = -2;
                else if (delta > -32) delta = -4;
                else delta = -10;
                if (heroPos < 0) delta += heroPos;
            }
        }
        return delta;
    }

    /**
     * Puts back the level-start bytes and releases spawned actors of records above 1 with
     * spawnDelay 0. Those records respawn and reload from the restored bytes when next visible.
     */
    static void restoreInitialData(boolean flag) {
        System.arraycopy(scratchData, 0, spriteData, 0, spriteData.length);
        for (int i2 = 0; i2 < spriteCount; i2++) {
            if (sprites[i2] != null && !sprites[i2].equals(sprites) && i2 > 1 && sprites[i2].spawnDelay == 0) {
                // Finds the slot holding this actor by a linear scan of the pool.
                for (int j = 0; j < POOL_SIZE; j++)
                    if (spritePool[j] == sprites[i2])
                        poolInUse[j] = false;
                sprites[i2] = null;
            }
        }
        if (heroSprite != null)
            heroSprite.flags[3] = false;
    }

    /**
     * Moves the camera toward the target actor; when instant, it jumps there directly.
     */
    private static void moveCamera(boolean instant, Actor target) {
        int targetX = 0;
        int targetY = 0;
        // Positions are in 8.8 fixed point; shifting gives pixels, and subtracting half the screen
        // centers the target. For example, posX 128000 gives 500 px and centerX 380.
        int centerX = (target.posX >> 8) - 120;
        int centerY = (target.posY >> 8) - 160;

        // Types below 8, types 17 and 18, and types 12, 24 and 22 add flipOffset and offsetY to
        // the centered position.
        if (target.type >= 8 && target.type != 17 && target.type != 18) {
            if (target.type != 12 && target.type != 24 && target.type != 22) {
                targetX = centerX - cameraX;
                targetY = centerY - cameraY;
            }
            else {
                targetX = centerX + (target.flipOffset - cameraX);
                targetY = centerY + (target.offsetY - cameraY);
            }
        }
        else {
            targetX = centerX + (target.flipOffset - cameraX);
            targetY = centerY + (target.offsetY - cameraY);
        }

        if (instant) {
            GameCanvas.needsRedraw = true;
            cameraX += targetX;
            cameraY += targetY;
        } else {
            int cameraDeltaX = clampDelta(targetX, target.velX >> 8);
            int cameraDeltaY = clampDelta(targetY, target.velY >> 8);

            cameraY += cameraDeltaY;
            cameraX += cameraDeltaX;
            // The record-0 check uses cameraX after the minimum clamp but before the maximum
            // clamp, keeping it 24 px inside both screen edges.
            if (clampX) {
                if (cameraX < minCameraX)
                    cameraX = minCameraX;
                if (sprites[0].posX >> 8 < cameraX + 24)
                    sprites[0].posX = cameraX + 24 << 8;
                else if (sprites[0].posX >> 8 > cameraX + 240 - 24)
                    sprites[0].posX = cameraX + 240 - 24 << 8;
                if (cameraX > maxCameraX)
                    cameraX = maxCameraX;
            }

            if (pendingY > 0) {
                pendingY--;
            }

            if (pendingX > 0) {
                pendingX--;
            }
        }

        // Clamp to map bounds
        if (cameraX < 0)
            cameraX = 0;

        // Keep hero on screen
        if (sprites[0].posX >> 8 < 16)
            sprites[0].posX = 1 << 12;

        // Right boundary
        if (cameraX > GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240) {
            // The right limit is the map's pixel width minus the screen width; for example, 100
            // tiles of 16 px give 1360.
            cameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240;
            if (sprites[0].posX >> 8 > cameraX + 240 - 24)
                sprites[0].posX = cameraX + 240 - 24 << 8;
        }

        if (cameraY < 0)
            cameraY = 0;

        // Bottom boundary (falling off the map costs health and resets the hero's position)
        if (cameraY > GameCanvas.mapHeights[0] * GameCanvas.tileHeight - 320) {
            cameraY = GameCanvas.mapHeights[0] * GameCanvas.tileHeight - 320;
            // A fall is detected only while the camera sits at the bottom limit, once record 0 is
            // more than 64 px below the map.
            if ((sprites[0].posY >> 8) - 64 > GameCanvas.mapHeights[0] * GameCanvas.tileHeight) {
                // The loss is a tenth of playerStats[2] by integer division, so 95 costs 9 and
                // values under 10 cost nothing.
                GameCanvas.playerStats[1] -= GameCanvas.playerStats[2] / 10;
                if (GameCanvas.playerStats[1] <= 0) {
                    if (!GameCanvas.newGame)
                        GameCanvas.triggerGameOver();
                    else {
                        // With newGame set, health is held at 1 instead of ending the game.
                        GameCanvas.playerStats[1] = 1;
                        sprites[0].posX = GameCanvas.lastGroundX;
                        sprites[0].posY = GameCanvas.lastGroundY;
                    }
                } else {
                    sprites[0].posX = GameCanvas.lastGroundX;
                    sprites[0].posY = GameCanvas.lastGroundY;
                }
            }
        }
        // levelLoading is true exactly when the camera moved since the previous call.
        if (lastCameraX == cameraX && lastCameraY == cameraY)
            GameCanvas.levelLoading = false;
        else {
            GameCanvas.levelLoading = true;
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        }
    }

    /**
     * Pins the horizontal range to the current cameraX, so the camera cannot scroll sideways until
     * unlockCamera.
     */
    public static void lockCamera(int i, int j){
        minCameraX = cameraX;
        maxCameraX = cameraX;
        clampX = true;
    }

    public static void unlockCamera(){
        minCameraX = 0;
        // Restores the full range from 0 to the map's pixel width minus 240.
        maxCameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240;
        clampX = false;
    }
}

/**
 * Map collision: walking and flying steps against the map's blocking tiles, and the per-frame
 * contact test against the scene's NPC, chest, portal and trigger sprites.
 */
public final class Collision {
    /** How near (in pixels, on each axis) the leader must stand to an NPC or a chest. */
    private static final int RANGE = 24;
    /** The sprite the leader is in contact with, so that each contact is handed on once. */
    private static int contact = -1;

    /**
     * Hands the first new contact to SmsPayCanvas.handleAction. A portal or a trigger starts a
     * scene change or a scripted section: then true, so that input waits a frame.
     */
    public static boolean update(Sprite leader) {
        for (int i = 2; i < IconSheets.spriteCount; ++i) {
            Sprite s = IconSheets.sprites[i];
            if (s == null || s == leader) {
                continue;
            }
            if (s.isZone) {
                if (inside(leader, s)) {
                    SmsPayCanvas.handleAction(i, 64);
                    return true;
                }
            } else if (s.hidden) {
                continue;
            } else if (s.isTrigger) {
                if (inside(leader, s)) {
                    if (s.getTriggerId() != -1) {
                        SmsPayCanvas.setTriggerDone(s.getTriggerId());
                        s.setVisible(false);
                    }
                    ScriptRunner.handleInteract((byte) s.getTriggerId());
                    return true;
                }
            } else if ((s.isStatic || s.isChest) && i != contact && near(leader, s)) {
                contact = i;
                SmsPayCanvas.handleAction(i, s.isStatic ? 8 : 32);
                return false;
            }
        }
        return false;
    }

    /** True if a step of step pixels toward the sprite's facing (facingDir 0 up, 1 down, 2 left, 3 right) is blocked. */
    public static boolean blocked(Sprite s, int step) {
        int dx = s.facingDir == 2 ? -step : s.facingDir == 3 ? step : 0;
        int dy = s.facingDir == 0 ? -step : s.facingDir == 1 ? step : 0;
        if (SmsPayCanvas.inFlight) {
            // in flight only the map's edge stops the leader
            return TileMap.tileAt((s.posX + dx) >> 4, (s.posY + dy) >> 4) == -2;
        }
        return !walkable(s.getHitLeft() + dx, s.getHitTop() + dy) || !walkable(s.getHitRight() + dx, s.getHitTop() + dy)
                || !walkable(s.getHitLeft() + dx, s.getHitBottom() + dy) || !walkable(s.getHitRight() + dx, s.getHitBottom() + dy);
    }

    /** The distance to the target, or -1 once the leader has left its range. */
    public static int distance(Sprite leader, Sprite target) {
        if (!near(leader, target)) {
            contact = -1;
            return -1;
        }
        return Math.max(Math.abs(leader.posX - target.posX), Math.abs(leader.posY - target.posY));
    }

    /** True if the flying leader may not land here: the tile under it blocks or is off the map. */
    public static boolean isLandingBlocked(Sprite s) {
        return !walkable(s.posX, s.posY);
    }

    private static boolean walkable(int x, int y) {
        int tile = TileMap.tileAt(x >> 4, y >> 4);
        return tile != -2 && !TileMap.isBlocking(tile);
    }

    private static boolean near(Sprite leader, Sprite target) {
        return Math.abs(leader.posX - target.posX) <= RANGE && Math.abs(leader.posY - target.posY) <= RANGE;
    }

    private static boolean inside(Sprite leader, Sprite zone) {
        return leader.posX >= zone.getBoundLeft() && leader.posX <= zone.getBoundRight()
                && leader.posY >= zone.getBoundTop() && leader.posY <= zone.getBoundBottom();
    }
}

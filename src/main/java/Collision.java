/**
 * Map collision: walking and flying steps against the map's blocking tiles, and the per-frame
 * contact test against the scene's NPC, chest, portal and trigger sprites.
 */
public final class Collision {

    public static boolean update(Sprite leader) {
        return false;
    }

    public static boolean blocked(Sprite s, int step) {
        return false;
    }

    public static int distance(Sprite leader, Sprite target) {
        return 0;
    }

    public static boolean isLandingBlocked(Sprite s) {
        return false;
    }
}

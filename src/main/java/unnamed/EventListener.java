/*
 * Callback that receives an event type code and a Projectile.
 */
package unnamed;

public interface EventListener {

    public void onEvent(final int type, final Projectile projectile);
}

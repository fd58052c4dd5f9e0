/*
 * Callback that receives a named float value.
 */
package unnamed;

public interface ValueListener {

    public void onValue(final String key, final float value);
}

/*
 * Callback receiving an entity and an integer event code.
 */
package unnamed;

public interface View {
	void onEvent(Entity source, int code);
}

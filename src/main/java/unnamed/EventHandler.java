/*
 * Callback that receives an action code, a building and an entity.
 */
package unnamed;

public interface EventHandler {
    void handle(int action, Building building, Entity unit);
}

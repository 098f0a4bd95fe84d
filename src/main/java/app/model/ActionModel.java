/*
 * Pairs an id, stored through the inherited setId, with an int action code that the constructor
 * sets and that can be changed later.
 */
package app.model;

public class ActionModel extends BaseModel {

    private int action;

    public ActionModel(int id, int action) {
        setId(id);
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}

/*
 * Holds a circle's title, label and id; the no-argument constructor sets all three to empty
 * strings rather than null.
 */
package ch.nortetia.jrf.bogouandroid;

public class Circle {
    String title;
    String label;
    String id;

    public Circle() {
        id = "";
        label = "";
        title = "";
    }

    public Circle(String t, String l, String i) {
        title = t;
        label = l;
        id = i;
    }

    protected String getTitle() {
        return title;
    }

    protected String getLabel() {
        return label;
    }

    protected String getId() {
        return id;
    }
}

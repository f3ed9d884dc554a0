package ch.nortetia.jrf.bogouandroid;

/**
 * One message of a case's discussion as the list shows it.
 */
public class MsgView {
    String author;
    String text;
    boolean isSelf;

    public MsgView(String author, String text, boolean isSelf) {
        this.author = author;
        this.text = text;
        this.isSelf = isSelf;
    }
}

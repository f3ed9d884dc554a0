/*
 * Pairs a Circle with its table-of-contents entries, one Entry per case, starting from an empty
 * array rather than null.
 */
package ch.nortetia.jrf.bogouandroid;

public class CircleToc {
    Circle circle;
    Entry[] list;

    static class Entry {
        String no;
        String userid;
        String author;
        String patient;
        String hospital;
        String date;
        String subject;
        String text;
        String status;
        String lauthor;
        String ldate;

        /**
         * Looks up a field by its tag name so callers can choose a column by string. Names not
         * listed, including "no" and "userid", return an empty string rather than the field's
         * value, and a null name throws NullPointerException in the switch.
         */
        public String getfld(String fld) {
            String v;
            switch (fld) {
                case "author":
                    v = this.author;
                    break;
                case "patient":
                    v = this.patient;
                    break;
                case "hospital":
                    v = this.hospital;
                    break;
                case "subject":
                    v = this.subject;
                    break;
                case "date":
                    v = this.date;
                    break;
                case "text":
                    v = this.text;
                    break;
                case "lauthor":
                    v = this.lauthor;
                    break;
                case "ldate":
                    v = this.ldate;
                    break;
                case "status":
                    v = this.status;
                    break;
                default:
                    v = "";
            }
            return v;
        }
    }

    CircleToc(Circle circle) {
        this.circle = circle;
        list = new Entry[0];
    }
}

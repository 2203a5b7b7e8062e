/*
 * Stand-in for the host platform: the design metadata of a form, as the metadata writer hands it
 * to its hooks (only its id).
 */
package kd.bos.metadata.form;

public class FormMetadata {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

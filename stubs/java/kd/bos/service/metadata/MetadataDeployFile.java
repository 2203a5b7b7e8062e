/*
 * Stand-in for the host platform: one file of a metadata deploy, its name and its text.
 */
package kd.bos.service.metadata;

public class MetadataDeployFile {

    private String fileName;
    private String content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

package kd.bos.schedule.dataentity;

/** Stand-in for the Cosmic scheduler's deployable script: its file name (script id + ".ts") and text. */
public class DeployScriptEntity extends AbstractDeployEntity {
    private final String content;
    private final String fileName;

    public DeployScriptEntity(String content, String fileName) {
        this.content = content;
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }
}

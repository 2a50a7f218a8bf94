/**
 * Stand-in for the agent auto-upgrader's interface of an upgrade helper; the upgrader itself is
 * not part of this project. Holds the hooks that the upgrader calls.
 */
public interface UpgradeHelper {
    void preInstallProcessing();

    void filePreProcessing(String toBePreProcessedDirAndFileName);

    void filePostProcessing(String toBePostProcessedDirAndFileName);

    void postInstallProcessing();
}

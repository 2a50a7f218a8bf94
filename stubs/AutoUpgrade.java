/**
 * Stand-in for the agent's auto-upgrader, which is not part of this project: it only does the
 * upgrader's part for a helper, once the upgrade bundle lies in the install directory.
 * Usage: AutoUpgrade installDir/ helperClassName [installedFileName ...]
 */
public class AutoUpgrade {
    public static void main(String[] args) throws Exception {
	UpgradeHelper helper = (UpgradeHelper) Class.forName(args[1])
		.getConstructor(String.class).newInstance(args[0]);
	helper.preInstallProcessing();
	for (int i = 2; i < args.length; i++) {
	    helper.filePreProcessing(args[i]);
	    helper.filePostProcessing(args[i]);
	}
	helper.postInstallProcessing();
    }
}

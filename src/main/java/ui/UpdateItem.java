/*
 * Holds one row of the update list: build number, version, feature text and download URL. isOlder
 * and same compare build with the running package's manifest implementation version, parsed as an
 * integer.
 */
package ui;

class UpdateItem {
	public int build;
	public String version;
	public String feature;
	public String url;

	public UpdateItem(int build, String version, String feature, String url) {
		this.build = build;
		this.version = version;
		this.feature = feature;
		this.url = url;
	}

	public boolean isOlder() {
		if (Integer.parseInt(UpdateItem.class.getPackage()
				.getImplementationVersion()) > build)
			return true;
		else
			return false;
	}
	
	public boolean same() {
		if (Integer.parseInt(UpdateItem.class.getPackage()
				.getImplementationVersion()) == build)
			return true;
		else
			return false;
	}

}

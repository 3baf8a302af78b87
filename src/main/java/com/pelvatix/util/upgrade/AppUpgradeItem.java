package com.pelvatix.util.upgrade;

/**
 * Object that will store information received from the service
 * 
 */
public class AppUpgradeItem {
	/**
	 * Five states; the manager starts in NotReady and only leaves it once the store or retrieve
	 * methods have run.
	 */
	public enum AppUpgradeType {
		AppUpgradeType_NotReady, // app upgrade manager is not ready yet
		AppUpgradeType_NotAvailable, // app upgrade manager is ready but there
										// is no info
		AppUpgradeType_NoUpgrade, // not upgrade needed
		AppUpgradeType_RequiredUpgrade, // force upgrade if there is such a
										// message
		AppUpgradeType_OptionalUpgrade // optional upgrade if there is such a
										// message and user hasn't
										// declined-this-version update yet
	}

	/**
	 * Mutable so the manager can build a default item first and then overwrite the type and
	 * message once the saved values are compared.
	 */
	private AppUpgradeType upgradeType;
	// msg for required upgrade OR msg for optional upgrade based on the type
	private String upgradeMsg;
	/**
	 * Both URLs stay empty unless the type is a required or optional upgrade.
	 */
	private String notificationUrl;
	private String storeUrl;

	public AppUpgradeItem(AppUpgradeType _type, String _upgradeMsg,
			String _notificationUrl, String _storeUrl) {
		upgradeType = _type;
		upgradeMsg = _upgradeMsg;
		notificationUrl = _notificationUrl;
		storeUrl = _storeUrl;
	}

	public AppUpgradeType getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(AppUpgradeType _type) {
		upgradeType = _type;
	}

	public String getUpgradeMsg() {
		return upgradeMsg;
	}

	public void setUpgradeMsg(String _msg) {
		upgradeMsg = _msg;
	}

	public String getNotificationUrl() {
		return notificationUrl;
	}

	public void setNotificationUrl(String _url) {
		notificationUrl = _url;
	}
	
	public String getStoreUrl() {
		return storeUrl;
	}

	public void setStoreUrl(String _url) {
		storeUrl = _url;
	}
}

/*
 * Eagerly created singleton that starts product, subscription, trial and service-status requests
 * and keeps their results in per-device caches. Each request method takes a reference id from
 * generateRequestId and hands it, with the caller's listener, to ServicesRequestHandler. The
 * package-private cache methods fill the caches, and the public getters read them. The clear
 * methods empty the caches in two groups.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ServicesManager extends PendingStateStore {
	private static final ServicesManager instance = new ServicesManager();

	private ServicesRequestHandler servicesApi;
	
	/**
	 * Keyed by device id. Hashtable rejects null keys and values, so a lookup with a null device
	 * id throws NullPointerException.
	 */
	private final Hashtable<String, ServiceStatusFull> serviceStatuses = new Hashtable<String, ServiceStatusFull>();

	private final Hashtable<String, List<Product>> productsByDevice = new Hashtable<String, List<Product>>(); 
	private final Hashtable<String, List<Product>> subscriptionsByDevice = new Hashtable<String, List<Product>>();
	private final List<Product> userLevelSubscriptions = new ArrayList<Product>();
	
	private ServicesManager() {
		this.servicesApi = new ServicesRequestHandler();
	}

	public static ServicesManager getInstance() {
		return instance;
	}
	
	/**
	 * The constants read from and write to JSON as "Prepay", "Subscription", "Trial" and "All",
	 * and getValue returns the same strings.
	 */
	public enum BillingType {
		@Expose @SerializedName("Prepay") PREPAY("Prepay"),
		@Expose @SerializedName("Subscription") SUBSCRIPTION("Subscription"),
		@Expose @SerializedName("Trial") TRIAL("Trial"),
		@Expose @SerializedName("All") ALL("All");
	
		private final String value;
		
		private BillingType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
	}

	public static interface ProductsForDeviceListener extends ApiMarker {
		public void onProductsRetrievalFailed(String deviceId, int errorCode, ErrorResponse errorResp);
		public void onProductsRetrievalSucceeded(String deviceId);
	}
	
	public void retrieveProductsForDevice(String deviceId, BillingType billingType, ProductsForDeviceListener listener) {
		String requestReferenceId = generateRequestId();
		servicesApi.getProductsForDevice(requestReferenceId, deviceId, billingType, listener);
	}
	
	public static interface AvailableSubscriptionProductsForDeviceListener extends ApiMarker {
		public void onAvailableProductsRetrievalFailed(String deviceId, int errorCode, ErrorResponse errorResp);
		public void onAvailableProductsRetrievalSucceeded(String deviceId);
	}
	
	public void retrieveSubscriptionProductsForDevice(String deviceId, BillingType billingType, AvailableSubscriptionProductsForDeviceListener listener) {
		String requestReferenceId = generateRequestId();
		servicesApi.getAvailableSubscriptionProductsForDevice(requestReferenceId, deviceId, billingType, listener);
	}
	
	public static interface UserLevelAvailableSubscriptionProductsListener extends ApiMarker {
		public void onUserLevelAvailableProductsRetrievalFailed(String requestId, int errorCode, ErrorResponse errorResp);
		public void onUserLevelAvailableProductsRetrievalSucceeded();
	}
	
	public void retrieveUserLevelSubscriptionProducts(BillingType billingType, UserLevelAvailableSubscriptionProductsListener listener) {
		String requestReferenceId = generateRequestId();
		servicesApi.getUserLevelAvailableSubscriptionProducts(requestReferenceId, billingType, listener);
	}
	
	public static interface TrialActivationListener extends ApiMarker {
		public void onTrialActivationFailed(int errorCode, ErrorResponse errorResp);
		public void onTrialActivationSucceeded(String productName);
	}
	
	public void activateTrial(String deviceId, String productName, TrialActivationListener listener) {
		String requestReferenceId = generateRequestId();
		servicesApi.activateFreeTrial(requestReferenceId, deviceId, productName, listener);
	}
	
	public static interface ServiceStatusFullListener extends ApiMarker {
		public void onServiceStatusFullRetrievalFailed(int errorCode, ErrorResponse errorResp);
		public void onServiceStatusFullRetrievalSucceeded(String deviceId);
	}
	
	public void retrieveServiceStatusFull(String deviceId, ServiceStatusFullListener listener) {
		String requestReferenceId = generateRequestId();
		servicesApi.getServiceStatusFull(requestReferenceId, deviceId, listener);
	}

	public ServiceStatusFull getServiceStatusFull(String deviceId) {
		return serviceStatuses.get(deviceId);
	}
	
	/**
	 * Statuses without a device id are skipped, because Hashtable cannot hold a null key.
	 */
	void cacheServiceStatus(ServiceStatusFull status) {
		if (status == null || status.getDeviceId() == null) return;
		serviceStatuses.put(status.getDeviceId(), status);
	}

	public List<Product> getProductList(String deviceId) {
		return productsByDevice.get(deviceId);
	}
	
	/**
	 * A null device id or null list throws NullPointerException from Hashtable.
	 */
	void cacheProducts(String deviceId, List<Product> products) {
		productsByDevice.put(deviceId, products);
	}
	
	/**
	 * ALL returns the cached list itself, while any other type builds a new filtered list. For
	 * example, a cached list of Prepay, Trial, Trial asked for TRIAL gives a new two-item list. A
	 * device with no cached list gives null.
	 */
	public List<Product> getProductList(String deviceId, BillingType type) {
		List<Product> prodList = productsByDevice.get(deviceId);
		if (prodList == null) return null;
		if (type == BillingType.ALL) return prodList;
		List<Product> prodListFiltered = new ArrayList<Product>();
		for (Product prod : prodList) {
			if (prod.getBillingType() == type) {
				prodListFiltered.add(prod);
			}
		}
		return prodListFiltered;
	}
	
	/**
	 * Returns the live internal list, so a later cacheUserLevelSubscriptions call changes the
	 * contents callers already hold.
	 */
	public List<Product> getUserLevelAvailableSubscriptionList() {
		return userLevelSubscriptions;
	}
	
	void cacheSubscriptions(String deviceId, List<Product> products) {
		subscriptionsByDevice.put(deviceId, products);
	}
	
	/**
	 * Clearing and refilling keeps the same list instance that
	 * getUserLevelAvailableSubscriptionList handed out. A null argument simply leaves the list
	 * empty.
	 */
	void cacheUserLevelSubscriptions(List<Product> subscriptions) {
		userLevelSubscriptions.clear();
		if (subscriptions != null) {
			userLevelSubscriptions.addAll(subscriptions);
		}
	}
	
	/**
	 * True as soon as any cached subscription product for the device has a positive cost
	 * difference. Null entries are skipped, and an uncached device gives false.
	 */
	public boolean existsMoreExpensiveSubscription(String deviceId) {
		List<Product> prodList = subscriptionsByDevice.get(deviceId);
		if (prodList == null) return false;
		for (Product prod : prodList) {
			if (prod == null) continue;
			if (prod.getCostDifference() > 0) return true;
		}
		return false;
	}
	
	public boolean existsMoreExpensiveUserLevelSubscription() {
		for (Product prod : userLevelSubscriptions) {
			if (prod == null) continue;
			if (prod.getCostDifference() > 0) return true;
		}
		return false;
	}
	
	/**
	 * Clears only the service statuses; the product caches are emptied by clearProducts.
	 */
	public void clearServices() {
		serviceStatuses.clear();
	}
	
	public void clearProducts() {
		productsByDevice.clear();
		subscriptionsByDevice.clear();
		userLevelSubscriptions.clear();
	}
}

/*
 * Receives callbacks from the bound service over Binder and hands almost every one to the
 * activity's handler as a dedicated Runnable. This moves UI work off the Binder thread that
 * delivers the call and onto the handler's thread. Each Runnable gets this callback and reaches
 * MainActivity through its activity field, the only state the class keeps. onRegionPolygons and
 * onWaitTimeChanged instead write activity fields directly on the calling thread, two methods use
 * runOnUiThread, and a few callbacks do nothing or only log. CountdownTask links a java.util.Timer
 * to the UI in the same way, by posting a tick task to its button.
 */
package su.zenlebex.client;

import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;

import java.util.List;
import java.util.TimerTask;

import su.zenlebex.client.model.BonusAccount;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.taxometr.TaxometrResult;

/**
 * Binder stub side of IServiceCallback: incoming calls run on a Binder thread of this process, so
 * the method bodies only post work or copy data instead of touching views directly.
 */
class ServiceCallback extends IServiceCallback.Stub {

	/**
	 * Every posted Runnable uses this field to reach views and activity state; it is set once at
	 * construction.
	 */
	final MainActivity activity;

	ServiceCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void unregister() throws RemoteException {
		// Posted like the other UI-affecting callbacks, so clearing runs on the handler's thread
		// in first-in, first-out order with updates posted earlier.
		activity.handler.post(new ClearMarksTask(this));
	}

	/**
	 * Timer task whose run executes on the Timer's background thread; it does no UI work itself
	 * and instead posts a CountdownTickTask each time it fires.
	 */
	class CountdownTask extends TimerTask {
		/**
		 * The countdown starts at 60; the tick task receives this instance and so has access to
		 * this counter and the button.
		 */
		Integer secondsLeft = 60;
		final Button button;

		public CountdownTask(Button button) {
			this.button = button;
		}

		@Override
		public void run() {
			// View.post queues the tick on the thread that owns the button, so all ticks share
			// this one TimerTask and its counter.
			button.post(new CountdownTickTask(this));
		}
	}

	@Override
	public void onRegionPolygons(List<RegionPolygon> polygons) throws RemoteException {
		// Replaces the list contents in place instead of swapping the reference, so anything
		// holding activity.regionPolygons sees the new polygons; this runs on the Binder thread,
		// not through the handler.
		activity.regionPolygons.clear();
		activity.regionPolygons.addAll(polygons);
	}

	@Override
	public void onServiceCallAndReport(String html, double actionRequired) {
		activity.handler.post(new ServiceCallAndReportRunnable(this, html, actionRequired));
	}

	@Override
	public void onServiceCallAndReportWithCount(String html, double actionRequired, int orderId) {
		activity.handler.post(new ServiceCallAndReportWithCountRunnable(this, html, actionRequired, orderId));
	}

	@Override
	public void onServiceCallAndSchedule(String message, double requiredBalance, String bankUrl) {
		activity.handler.post(new ServiceCallAndScheduleRunnable(this, bankUrl, message, requiredBalance));
	}

	@Override
	public void onUnblocked() throws RemoteException {
		activity.handler.post(new UnblockedMessageShow(this));
	}

	@Override
	public void onClear() {
		activity.handler.post(new ClearRunnable(this));
	}

	@Override
	public void onPreorderCancelled(int orderId) throws RemoteException {
		Log.d("skat", "Отменен предварительный заказ");
		activity.handler.post(new PreorderCancelledRunnable(this, orderId));
	}

	@Override
	public void onOrderReceived(Order order) {
		activity.handler.post(new OrderReceivedHandler(this, order));
	}

	@Override
	public void onStateCode(int orderId) {
		activity.handler.post(new ApplyStateCodeTask(this, orderId));
	}

	@Override
	public void onAnnouncementCount(int count) throws RemoteException {
		activity.handler.post(new AnnouncementCountRunnable(this, count));
	}

	@Override
	public void onStringAction(String key) {
		activity.handler.post(new StringActionRunner(this, key));
	}

	@Override
	public void onBooleanAction(boolean v) throws RemoteException {
		activity.handler.post(new BooleanActionRunner(this, v));
	}

	@Override
	public void onServiceText(String key) throws RemoteException {
		// Posts a Runnable with an empty body, so the key is ignored and the call only takes a
		// slot in the handler queue.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				// nothing to do
			}
		});
	}

	@Override
	public void onOrderActionLayout(Order order) {
		activity.handler.post(new OrderActionLayoutShow(this, order));
	}

	@Override
	public void onRetryLoad() throws RemoteException {
		activity.handler.post(new RetryLoadTask(this));
	}

	@Override
	public void onRegionsLoaded() throws RemoteException {
		Log.i("skat", "Новые районы загружены");
		activity.handler.post(new RefreshRegionsTask(this));
	}

	@Override
	public void onOrderCompleted(boolean expected) {
		activity.handler.post(new OrderCompletedTask(this, expected));
	}

	@Override
	public void onMainScreen() throws RemoteException {
		activity.handler.post(new MainScreenSwitch(this));
	}

	/**
	 * Empty body: the received HTML is dropped and nothing is posted.
	 */
	@Override
	public void onHtmlReceived(String html) throws RemoteException {
	}

	@Override
	public void onOrderState(int status) {
		activity.handler.post(new ShowOrderStateTask(this, status));
	}

	@Override
	public void onOrderScreen(final Order order) throws RemoteException {
		activity.handler.post(new OrderScreenShow(this, order));
	}

	@Override
	public void onNewOrder(int orderId) throws RemoteException {
		Log.d("skat", "Новый заказ в " + orderId);
		activity.handler.post(new SetCountRunnable(this, orderId));
	}

	@Override
	public void onSimpleMessage(String text) throws RemoteException {
		activity.handler.post(new SimpleMessageShow(this, text));
	}

	/**
	 * Empty body: rating changes are accepted and dropped.
	 */
	@Override
	public void onRatingChanged(int rating) throws RemoteException {
	}

	@Override
	public void onGlobalExtras(final List<GlobalExtra> extras) throws RemoteException {
		activity.handler.post(new OrdersListUpdateRunnable(this, extras));
	}

	@Override
	public void onPreorderAccepted(Order order) throws RemoteException {
		// order.getId() and order.getSource() are evaluated here on the Binder thread before
		// posting, so a null order or source throws from this call and no RemoveOrderRunnable is
		// posted.
		Log.d("skat",
				"Принят предварительный заказ в активити: " + order.getId() + " " + order.getSource().toString());

		activity.handler.post(new RemoveOrderRunnable(this, order));
		Log.d("skat", "Обработчик с предварительным отправлен");
	}

	@Override
	public void onOrderUpdate(Order order1, boolean fromServer) {
		activity.handler.post(new OrderUpdateRunnable(this, order1, fromServer));
	}

	@Override
	public void onServiceStatus(int status) throws RemoteException {
		activity.handler.post(new ServiceStatusRunnable(this, status));
	}

	@Override
	public void onSmsMessage(String text, String phone, boolean showCallButton)
			throws RemoteException {
		activity.handler.post(new SmsMessageShow(this, text, phone, showCallButton));
	}

	@Override
	public void onSecondScreen() throws RemoteException {
		activity.handler.post(new SecondScreenSwitch(this));
	}

	@Override
	public void onTimerUpdate(boolean active, boolean show, boolean standMode, int seconds, boolean couldPause,
			boolean standActive) throws RemoteException {
		Log.d("skat", "Обновление таймера от службы: " + seconds + " " + standMode);
		activity.handler.post(new UpdateButtonsRunnable(this, active, show, seconds, couldPause, standActive));
	}

	@Override
	public void onFreeOrderCountChanged(int orderId, int count) throws RemoteException {
		activity.handler.post(new FreeOrderCountChanged(this, orderId, count));
	}

	@Override
	public void onTaxometrUpdate(final boolean standMode, final float distanceMeters, final long priceKopecks, final int standSeconds,
			final int stopCount, final String discountText, final float speedKmh, int pauseCount,
			final int totalSeconds, boolean couldPause, final String rateName, final String kmCostText,
			final String armstandText) throws RemoteException {
		// Arguments are mapped by position: standMode becomes the task's showStandButton,
		// couldPause becomes paused, and armstandText becomes standCostText.
		activity.handler.post(new TaxometrUpdateTask(this, standMode, couldPause, standSeconds, totalSeconds,
				distanceMeters, stopCount, speedKmh, priceKopecks, discountText, rateName, kmCostText, armstandText));
	}

	@Override
	public void onServiceStop(int onOrder) throws RemoteException {
		activity.handler.post(new ServiceStopRunner(this, onOrder));
	}

	@Override
	public void onAutoregReset(int reservedSeconds, int autoOrderNumber) throws RemoteException {
		activity.handler.post(new AutoregCheckboxReset(this, reservedSeconds, autoOrderNumber));
	}

	@Override
	public void onCarList(final List<String> activationReason) throws RemoteException {
		activity.handler.post(new LoadCarListTask(this, activationReason));
	}

	@Override
	public void onTariffUpdate(String carName, String carNumber, String vendorId) throws RemoteException {
		activity.handler.post(new UpdateTariffUiTask(this, carName, carNumber, vendorId));
	}

	@Override
	public void onPhotoReportRequest(String url) throws RemoteException {
		activity.handler.post(new PhotoReportRequest(this, url));
	}

	@Override
	public void onParseQrCode(int orderNumber, String startPoint) throws RemoteException {
		// ParseQrCodeTask takes the start point before the order number, the reverse of this
		// method's parameter order.
		activity.handler.post(new ParseQrCodeTask(this, startPoint, orderNumber));
	}

	@Override
	public void onPreorderUpdated(Order order, boolean remove) throws RemoteException {
		activity.handler.post(new PreorderUpdatedView(this, order));
	}

	@Override
	public void onOrderDetails(Order order) throws RemoteException {
		Log.d("skat", "Получены детали заказа в активити");
		activity.handler.post(new BindOrderViewTask(this, order));
	}

	@Override
	public void onLoginRequired() throws RemoteException {
		Log.d("skat", "Показываем диалог логина");
		activity.handler.post(new RetryScreenRunnable(this));
	}

	@Override
	public void onOrderChanged(Order order, boolean changed) throws RemoteException {
		activity.handler.post(new OrderChangedTask(this, order, changed));
	}

	@Override
	public void onCarStatusReload() throws RemoteException {
		activity.handler.post(new ReloadCarStatusTask(this));
	}

	@Override
	public void onFreeOrderListReload(List<String> machine) throws RemoteException {
		// Uses runOnUiThread instead of the handler; if the call already arrives on the UI thread,
		// the runnable runs at once instead of being queued behind pending handler posts.
		activity.runOnUiThread(new FreeOrderListReload(this, machine));
	}

	@Override
	public void onPreorderClosed(int orderId) throws RemoteException {
		Log.d("skat", "Закрываем предварительный заказ");
		activity.handler.post(new ClearPreorderRunnable(this, orderId));
	}

	@Override
	public void onPreorderTime(int orderId) {
		activity.handler.post(new SetPreorderTimeRunnable(this, orderId));
	}

	@Override
	public void onSelectedOrder(final Order order) throws RemoteException {
		activity.handler.post(new ApplySelectedOrderTask(this, order));
	}

	@Override
	public void onWaitTimeChanged(int seconds) throws RemoteException {
		// Written directly on the Binder thread without posting; the received value is stored
		// unchanged.
		activity.waitMinutes = seconds;
	}

	@Override
	public void onAcceptPreorder(Order order) throws RemoteException {
		activity.handler.post(new AcceptPreorderRunnable(this, order));
	}

	@Override
	public void onFreeOrdersCountChange(int orderId, int newCount) throws RemoteException {
		activity.handler.post(new FreeOrdersCountChangeRunnable(this, orderId, newCount));
	}

	@Override
	public void onGenerateReceipt() throws RemoteException {
		activity.handler.post(new GenerateReceiptTask(this));
	}

	@Override
	public void onDataSync() throws RemoteException {
		activity.handler.post(new DataSyncRunner(this));
	}

	@Override
	public void onProfileSelectUpdate(String login, boolean switchState) throws RemoteException {
		// Same runOnUiThread path as onFreeOrderListReload; the constructor takes switchState
		// before login.
		activity.runOnUiThread(new ProfileSelectButtonUpdate(this, switchState, login));
	}

	@Override
	public void onItemUpdate(int index) throws RemoteException {
		activity.handler.post(new ItemUpdateRunner(this, index));
	}

	@Override
	public void onProfileProposal(String profileName, int profileId) {
		activity.handler.post(new ProfileProposalDialog(this, profileName, profileId));
	}

	@Override
	public void onServiceNotice() throws RemoteException {
		activity.handler.post(new ServiceNoticeTask(this));
	}

	@Override
	public void onCounts(int profileId, int present, int free) throws RemoteException {
		activity.handler.post(new SetCountsRunnable(this, profileId, present, free));
	}

	@Override
	public void onClearAndReload() throws RemoteException {
		activity.handler.post(new ClearAndReloadTask(this));
	}

	@Override
	public void onRouteStateReset() {
		activity.handler.post(new ResetRouteStateTask(this));
	}

	@Override
	public void onRouteViewUpdate(Order order) throws RemoteException {
		activity.handler.post(new UpdateRouteViewTask(this, order));
	}

	@Override
	public void onBonusAccountChanged(BonusAccount bonusAccount) throws RemoteException {
		// The anonymous Runnable captures bonusAccount and only logs its balance on the handler's
		// thread; no view is changed.
		activity.handler.post(new Runnable() {

			@Override
			public void run() {
				Log.d("skat", "Бонус-аккаунт изменён: " + bonusAccount.getBalance());
			}
		});
	}

	@Override
	public void onBalanceUpdate(String text) throws RemoteException {
		activity.handler.post(new UpdateBalanceTask(this, text));
	}

	@Override
	public void onShowMessage(String html) throws RemoteException {
		activity.handler.post(new ShowMessageRunnable(this, html));
	}

	@Override
	public void onToast(String message, boolean isLong) throws RemoteException {
		activity.handler.post(new ToastShow(this, isLong, message));
	}

	@Override
	public void onReservedOrdersCount(int activationReason) throws RemoteException {
		activity.handler.post(new ReservedOrdersCountRunnable(this, activationReason));
	}

	@Override
	public void onQueuedOrdersCount(int orderId, int countInQueue, String orderDetail) throws RemoteException {
		activity.handler.post(new QueuedOrdersCountRunnable(this, orderId, countInQueue, orderDetail));
	}

	@Override
	public void onAcceptFreeOrder(int queuePosition, int id, String title) throws RemoteException {
		activity.handler.post(new AcceptFreeOrderTask(this, queuePosition, title));
	}

	@Override
	public void onPriceDisplay(final Order order, final TaxometrResult taxometrResult, int countInQueue)
			throws RemoteException {
		// PriceDisplayRunnable takes the taxometer result and queue count ahead of the order, the
		// reverse of this method's parameter order.
		activity.handler.post(new PriceDisplayRunnable(this, taxometrResult, countInQueue, order));
	}

	@Override
	public void onInfoCount(int profileId) {
		activity.handler.post(new SetInfoCountRunnable(this, profileId));
	}

	@Override
	public void onApplyOrderUpdate(Order order) {
		activity.handler.post(new ApplyOrderUpdate(this, order));
	}

	@Override
	public void onNumberUpdate(int number) throws RemoteException {
		activity.handler.post(new NumberUpdateTask(this, number));
	}

}

/*
 * Serves the client's remote calls on top of SkatService: most methods read or change the
 * service's shared order state and forward a text command to the server, usually through sendSms,
 * which drops the command when there is no session. Many order changes run while holding
 * service.orderHolder as a lock and are then persisted with saveStateToFile and dataStore.orders,
 * so the holder, the taximeter and the stored records stay in step. Every registration into a
 * service callback list unregisters the callback first and then registers it. Distance lookups and
 * the receipt timeout run on the binder's Handler, and distance receivers get code 0 for a result
 * and 1 for a failure.
 */
package su.zenlebex.client.service;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import records.ArticleRecord;
import records.ChatChannelRecord;
import data.ExtraData;
import entities.OrderRecord;
import app.orders.OrderStatusChecks;
import app.prefs.SettingsReader;
import app.support.CommandCallback;
import app.support.Logger;
import sound.Phrases;
import support.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.PendingOrder;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.Region;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.model.Server;
import su.zenlebex.client.taxometr.TaxometrResult;

/**
 * The ResultCallback side is onResult(boolean), which drops every task still queued on handler.
 */
public class SkatServiceBinder extends SkatServiceBinder2.SkatServiceStub implements ResultCallback {

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this binder, and
	 * that thread must have a looper. Work posted by reportLocation, calculateRoute and the
	 * receipt timeout in setOrderFlag runs on it, and onResult removes all of it at once.
	 */
	private final Handler handler = new Handler();
	/**
	 * The owning service; every method reads and writes its fields directly, so it has to be set
	 * from construction on.
	 */
	SkatService service;

	public SkatServiceBinder(SkatService service) {
		this.service = service;
	}

	@Override
	public PendingOrder getPendingOrder() {
		return service.pollPendingOrder();
	}

	/**
	 * Both branches read the same message store, so a "global" channel and any other type get the
	 * same lookup; channel must be non-null because getType is called on it.
	 */
	@Override
	public List getChannelMessages(ChatChannel channel) {
		if ("global".equals(channel.getType())) {
			return service.dataStore.messages.getMessages(channel);
		} else {
			return service.dataStore.messages.getMessages(channel);
		}
	}

	/**
	 * Rebuilds the current order for a client resync. Under the legacy protocol (pref
	 * "new_resord_protocol" is "0") with no remembered id, the first active stored order supplies
	 * currentUserId; that id's stored record, if found, is pushed through updateOrder. The held
	 * order is then saved, the free timeout copied from the taximeter, the taximeter rate given to
	 * it when it has none, and it is pushed again.
	 */
	@Override
	public void reload() {
		Logger.debug("skat", "orderSyncRequest");
		if (service.prefs.getString("new_resord_protocol", "0").equals("0") && service.currentUserId == null) {
			List<OrderRecord> orders = service.dataStore.orders.listActive();
			// An empty active list leaves currentUserId null, so the lookup below is skipped.
			service.currentUserId = (orders.size() > 0) ? orders.get(0).id : null;
		}
		if (service.currentUserId != null) {
			final OrderRecord order = (OrderRecord) service.dataStore.orders.getRecord(service.currentUserId);
			if (order != null) {
				service.updateOrder(new Order(order));
			}
		}
		// Held for the rest of the sync, so calls that also lock orderHolder can't replace
		// currentOrder midway.
		synchronized (service.orderHolder) {
			final Order serviceOrder = service.orderHolder.currentOrder;
			Logger.debug("skat", "Запрос синхронизации заказа с activity");
			if (serviceOrder != null) {
				if (serviceOrder.hasId()) {
					Logger.debug("skat", "Сихронизируем заказ с активити. Номер " + service.orderHolder.currentOrder.getId());
				}
				Logger.debug("skat", "Детали отправлены, анализируем тариф");
				service.orderHolder.saveStateToFile();
				service.freeTimeoutMinutes = service.taximeter.getFreeTimeout();
				final Order taximeterOrder = service.orderHolder.currentOrder;
				if (taximeterOrder != null) {
					taximeterOrder.getStatus();
				}
				// An order without a rate takes the taximeter's current rate before the final
				// updateOrder.
				if (!serviceOrder.hasRate()) {
					serviceOrder.setTariff(service.taximeter.getRate());
				}
				service.updateOrder(serviceOrder);
			} else {
				Logger.debug("skat", "Активного заказа нет, синхронизацию не выполняем");
			}
		}
	}

	/**
	 * Parses version as semver and returns true when the app's own version is equal or newer, e.g.
	 * app 2.3.0 against "2.1.5" gives true and against "2.4.0" false. A string that is not valid
	 * semver makes valueOf throw.
	 */
	@Override
	public boolean isLoginValid(String version) {
		final com.github.zafarkhaja.semver.Version theirVersion = com.github.zafarkhaja.semver.Version.valueOf(version);
		return service.appVersion.greaterThanOrEqualTo(theirVersion);
	}

	/**
	 * With a held order: marks it unsynchronized, switches the taximeter to the rate found by
	 * regionRateId, records the tariff id as the order param, saves state, sends $CHRATE;<order
	 * id>;<tariff id> and stores the order. Without an order nothing happens.
	 */
	@Override
	public void selectRegion(int regionRateId) {
		synchronized (service.orderHolder) {
			if (service.hasOrder()) {
				service.orderHolder.currentOrder.setSynchronized(Boolean.FALSE);
				service.taximeter.setRate(service.taximeter.findRate(regionRateId));
				service.orderHolder.setOrderParam(service.taximeter.getTariffId());
				service.orderHolder.saveStateToFile();
				sendSms(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", service.orderHolder.currentOrder.getId(), service.taximeter.getTariffId()));
				service.dataStore.orders.save(service.orderHolder.currentOrder);
			}
		}
	}

	@Override
	public void startTracking() {
	}

	/**
	 * Selects id as the pre-order, then moves it to status 3 with a free-wait timer of
	 * getFreeTimeout minutes in seconds (5 becomes 300), resets and prepares the meter, saves
	 * state and stores the order. $ONPLACE is sent after the lock is released, with longitude
	 * before latitude when a location is known. Returns null when setPreOrderById leaves no order
	 * held.
	 */
	@Override
	public Order getOrder(int id) {
		final Order serviceOrder;
		final Integer orderId;
		synchronized (service.orderHolder) {
			// currentUserId is cleared before setPreOrderById runs.
			service.currentUserId = null;
			service.setPreOrderById(id);
			if (!service.hasOrder()) {
				return null;
			}
			// getCurrentOrder also copies the running meter's total fare onto the order.
			serviceOrder = getCurrentOrder();
			orderId = serviceOrder.getId();
			serviceOrder.setSynchronized(Boolean.FALSE);
			serviceOrder.setStatus(3);
			service.orderHolder.saveStateToFile();
			service.orderHolder.startTimerWith(service.taximeter.getFreeTimeout() * 60, true);
			service.taximeter.resetMeter();
			service.taximeter.prepare();
			service.orderHolder.saveStateToFile();
			service.dataStore.orders.save(serviceOrder);
		}

		if (service.lastLocation != null) {
			sendSms(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", orderId, service.lastLocation.getLongitude(),
					service.lastLocation.getLatitude()));
		} else {
			sendSms(String.format(Locale.ENGLISH, "$ONPLACE;%s", orderId));
		}
		return serviceOrder;
	}

	@Override
	public HomeState getHomeState() {
		return service.homeModeManager.getState();
	}

	/**
	 * Ignores id and returns the taximeter summary with the flag true, the same text
	 * getStatusText(true) gives.
	 */
	@Override
	public String getCityName(int id) {
		return service.taximeter.getSummary(true);
	}

	/**
	 * Only when online and an order is held: records the confirmation time and waitingTime as bind
	 * minutes, stores the order, then sends $CFRM (prefixed with EXCHANGEORDER while exchangeOrder
	 * is set) with the order id, the minutes and, when known, longitude and latitude. Example:
	 * order 42, 10 minutes, no location gives "$CFRM;42;10".
	 */
	@Override
	public void cancelOrder(int waitingTime) {
		if (isOnline()) {
			synchronized (service.orderHolder) {
				final Order serviceOrder = service.orderHolder.currentOrder;
				if (serviceOrder != null) {
					// confirmMinutes receives the waiting time in minutes, the same value as the
					// bind minutes.
					service.confirmMinutes = waitingTime;
					serviceOrder.setConfirmedDate(new Date());
					serviceOrder.setBindMinutes(waitingTime);
					service.dataStore.orders.save(serviceOrder);
					final String exchange = (service.exchangeOrder) ? "EXCHANGEORDER" : "";
					// isNameTaken looks the key up in service.serverFeatures. While
					// "cmd.cfrm.response" is listed, status, flag and timer are not changed here.
					if (!isNameTaken("cmd.cfrm.response")) {
						service.orderHolder.setOrderStatus(2);
						service.orderHolder.setOrderFlag(true);
						// startTimer takes seconds: 10 minutes becomes 600.
						service.orderHolder.startTimer(waitingTime * 60);
						service.orderHolder.timerExpired = false;
						service.orderHolder.saveStateToFile();
					}
					if (service.lastLocation != null) {
						final Location channelMessages = service.lastLocation;
						// Locale.US, like Locale.ENGLISH in the other commands, keeps a dot as the
						// decimal mark in the %f coordinates, which print six decimals, e.g. 37.6
						// as 37.600000.
						sendSms(String.format(Locale.US, "$%sCFRM;%s;%d;%f;%f", exchange, serviceOrder.getId(), waitingTime, channelMessages.getLongitude(), channelMessages.getLatitude()));
					} else {
						sendSms(String.format(Locale.US, "$%sCFRM;%s;%d", exchange, serviceOrder.getId(), waitingTime));
					}
				}
			}
		}
	}

	@Override
	public void removeStateListener(ArticlesCallback statusListener) {
		// Removes the callback from articlesListeners. A null callback is ignored, and any exception
		// from unregister is swallowed.
		if (statusListener != null) {
			Logger.debug("SkatServiceBinder", "Unregister articles callback");
			try {
				service.articlesListeners.callbacks.unregister(statusListener);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Attaches to each given OrderExtra its stored ExtraData as a GlobalExtra and, when that data
	 * names a rate the taximeter knows, the Rate. An entry without stored data is left untouched;
	 * one whose data names no known rate gets only the GlobalExtra. The list becomes the current
	 * order's extras, through applyExtras while the meter runs on this order, is sent as a JSON
	 * array in $SETEXTRAS when the order has an id, and the order is pushed with updateOrder.
	 * Returns null when no order is held.
	 */
	@Override
	public List filterOrderExtras(List extrasIds) {
		final Order order = service.orderHolder.currentOrder;
		if (order == null) {
			return null;
		}
		Logger.debug("skat", "Текущий заказ: " + order.getId());
		for (OrderExtra extra : (List<OrderExtra>) extrasIds) {
			final int extraId = extra.getExtraId();
			final ExtraData extraData = (ExtraData) service.dataStore.extras.find(extraId);
			if (extraData == null) {
				continue;
			}
			final GlobalExtra globalExtra = new GlobalExtra(extraData);
			extra.setGlobalExtra(globalExtra);
			final Integer rateId = extraData.rateId;
			if (rateId == null) {
				continue;
			}
			final Rate rate = service.taximeter.findRate(rateId);
			if (rate == null) {
				continue;
			}
			extra.setRate(rate);
		}

		if (service.taximeter.isRunning() && service.orderHolder.currentOrder.getId().equals(order.getId())) {
			order.setExtras(service.taximeter.applyExtras(extrasIds));
		} else {
			order.setExtras(extrasIds);
		}

		final JSONArray data = new JSONArray();
		for (OrderExtra extra : (List<OrderExtra>) extrasIds) {
			data.put(extra.toJson());
		}

		if (order.hasId()) {
			sendSms(String.format(Locale.ENGLISH, "$SETEXTRAS;%s;%s", order.getId(), data.toString()));
		}
		service.updateOrder(order);
		return order.getExtras();
	}

	/**
	 * Starts the meter for a driver-made order. Returns false when offline, or when pref
	 * "block_offline_taxometr" is "1" and the state is below 2 or the driver is banned. Without a
	 * held order it builds a local one marked direct, active and assigned, seeded with the queue's
	 * default global extras. The meter is then reset and put on the rate tariffRateId, $DORD with
	 * that tariff id is sent, the meter started and the order set to status 4, pushed and saved.
	 */
	@Override
	public boolean isFavorite(int tariffRateId) {
		if (isOnline()) {
			synchronized (service.orderHolder) {
				if (service.prefs.getString("block_offline_taxometr", "0").equals("1") && (service.state < 2 || service.banned)) {
					return false;
				}
				final Order currentOrder;
				if (service.hasOrder()) {
					currentOrder = service.orderHolder.currentOrder;
				} else {
					currentOrder = new Order();
					// nextInt(1000) gives 0 to 999, so the id is 0 or negative, e.g. 417 becomes
					// -417; a negative id on a direct order makes selectArticle skip $CMPLT.
					currentOrder.setId(new Random().nextInt(1000) * -1);
					currentOrder.setLocalId(currentOrder.getId());
					currentOrder.setDirect(true);
					currentOrder.setActive(true);
					currentOrder.setAssigned(true);
					if (service.currentUser != null) {
						currentOrder.setQueueId(service.currentUser.getQueueId());
					}
					currentOrder.setRegistered(new Date());
					if (service.currentUser != null) {
						final List globalExtras = service.getGlobalExtras();
						if (globalExtras != null && globalExtras.size() > 0) {
							final List list = new ArrayList();
							for (GlobalExtra extra : (List<GlobalExtra>) globalExtras) {
								// Only default extras whose match accepts the driver's queue id
								// are copied; a rate is looked up when the extra names one without
								// a Rate object, and an extraId above 0 links the GlobalExtra.
								if (extra.isDefault() && extra.matches(service.currentUser.getQueueId())) {
									final OrderExtra orderExtra = extra.toOrderExtra();
									if (orderExtra.getRateId() != null && orderExtra.getRate() == null) {
										orderExtra.setRate(service.taximeter.findRate(orderExtra.getRateId()));
									}
									if (orderExtra.getExtraId() > 0) {
										orderExtra.setGlobalExtra(service.getGlobalExtra(orderExtra.getExtraId()));
									}
									list.add(orderExtra);
								}
							}
							currentOrder.setExtras(list);
						}
					}
					service.orderHolder.setOrder(currentOrder);
				}
				service.taximeter.resetMeter();
				service.taximeter.setRate(service.taximeter.findRate(tariffRateId));
				currentOrder.setTariff(service.taximeter.getRate());
				if (service.prefs.getString("play_hello", "1").equals("1")) {
					service.messageSound.speak(Phrases.getHelloPhrase(service));
				}
				currentOrder.setActive(true);
				currentOrder.setPaid(false);
				service.dataStore.orders.saveRecord(currentOrder.entity);

				// Example: tariff id 7 gives $DORD;{"attributes":{"tariff":{"id":7}}}.
				final String attributes = String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", service.taximeter.getTariffId());
				sendSms("$DORD;" + attributes);
				service.taximeter.start(currentOrder, false, true);
				service.orderHolder.setOrderStatus(4);
				service.updateOrder(service.orderHolder.currentOrder);
				service.orderHolder.saveStateToFile();

				if (service.session != null && service.lastLocation != null) {
					service.sendCurrentTrack();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers into orderListeners. register still runs when unregister throws, through the
	 * finally, though that exception then propagates to the caller; the other add methods use the
	 * same pattern.
	 */
	@Override
	public void addChatListener(OrderCallback orderCallback) {
		if (orderCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register order callback");
		try {
			service.orderListeners.callbacks.unregister(orderCallback);
		} finally {
			service.orderListeners.callbacks.register(orderCallback);
		}
	}

	/**
	 * Offline does nothing. While an active order exists whose status is not 4, error 100 with the
	 * next_order_only_on_process text is reported instead; otherwise $FORD;<orderId> goes out
	 * through sendToServer.
	 */
	@Override
	public void acceptOrder(int orderId) {
		if (!isOnline()) {
			return;
		}
		final Order activeOrder = service.getActiveOrder();
		if (activeOrder != null && activeOrder.getStatus() != 4) {
			service.notifyError(100, service.getString(R.string.next_order_only_on_process));
			return;
		}
		service.sendToServer("$FORD;" + orderId);
	}

	/**
	 * Same unregister-then-register pattern as addChatListener, into chatListeners.
	 */
	@Override
	public void addOrderListener(ChatCallback chatCallback) {
		if (chatCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register chat callback");
		try {
			service.chatListeners.callbacks.unregister(chatCallback);
		} finally {
			service.chatListeners.callbacks.register(chatCallback);
		}
	}

	/**
	 * Sends $CFRMRESORD;<id>;0 first, even offline, then drops the held order only when it has
	 * this id, and deletes the stored record in every case. selectOrder sends the same command
	 * with 1.
	 */
	@Override
	public void rejectOrder(int orderId) {
		sendSms(String.format(Locale.ENGLISH, "$CFRMRESORD;%s;0", orderId));
		synchronized (service.orderHolder) {
			final Order currentOrder = service.orderHolder.currentOrder;
			if (currentOrder != null && currentOrder.getId() == orderId) {
				service.orderHolder.clearOrder();
			}
		}
		service.dataStore.orders.delete(orderId);
	}

	/**
	 * Sends $CARLS with the id; no local state changes.
	 */
	@Override
	public void dismissOrder(int orderId) {
		service.sendToServer(String.format(Locale.ENGLISH, "$CARLS;%d", orderId));
	}

	@Override
	public Article getArticleByCode(String code) {
		final ArticleRecord article = service.dataStore.articles.findByCode(code);
		if (article != null) {
			return new Article(article);
		}
		return null;
	}

	@Override
	public void disconnect() {
		service.broadcastStatus();
	}

	@Override
	public List getProfiles() {
		return service.getSortedProfiles();
	}

	/**
	 * Rejects the held order manually: sends $RJCT (EXCHANGEORDER-prefixed while exchangeOrder is
	 * set) with the order id and, when known, longitude and latitude, then marks it unsynchronized
	 * and stores it. Nothing happens without a held order.
	 */
	@Override
	public void resetState() {
		// Captured inside the lock so the delete at the end still has the id after clearOrder.
		final Integer orderId;
		synchronized (service.orderHolder) {
			if (!service.hasOrder()) {
				return;
			}
			orderId = service.orderHolder.currentOrder.getId();
			String exchange = "";
			if (service.exchangeOrder) {
				exchange = "EXCHANGEORDER";
			}
			Logger.debug("RJCT", "Отклоняем заказ [A]");
			if (service.lastLocation != null) {
				sendSms(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", exchange, orderId, service.lastLocation
						.getLongitude(), service.lastLocation.getLatitude()));
			} else {
				sendSms(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", exchange, orderId));
			}
			service.orderHolder.currentOrder.setSynchronized(Boolean.FALSE);
			service.dataStore.orders.save(service.orderHolder.currentOrder);
			// Local teardown and record deletion happen only while "cmd.rjct.response" is absent
			// from serverFeatures.
			if (!isNameTaken("cmd.rjct.response")) {
				service.orderHolder.clearOrder();
				service.orderHolder.stopTimer();
				service.activeOrderIndex = 1;
				service.orderHolder.currentPage = 1;
				service.orderHolder.saveStateToFile();
				// calculate(null) recomputes the meter with no distance, as calculatePrice does
				// for a zero distance.
				service.taximeter.calculate(null);
			}
		}
		// Checked again outside the lock; markOrderDone keeps the same rule.
		if (!isNameTaken("cmd.rjct.response")) {
			service.dataStore.orders.delete(orderId);
		}
	}

	@Override
	public RegionPolygon getRegionPolygon(int regionId) {
		return service.findRegionPolygon(regionId);
	}

	/**
	 * Marks the service initialized and asks for rate regions with $GETRATEREGIONS only while
	 * hasUpdates is set; saveState, stopNavigation and start follow the same set-flag-then-request
	 * pattern.
	 */
	@Override
	public void pause() {
		Logger.info("skat", "принят запрос на загрузку регионов тарифов");
		service.initialized = true;
		if (service.hasUpdates) {
			sendSms("$GETRATEREGIONS");
		}
	}

	/**
	 * Rate-limits $CLIENTCALL: freshnessWindowMs holds the time of the last accepted call, and one
	 * within 10,000 ms of it is dropped. Example: last at 50,000 ms, a call at 58,000 is refused
	 * while one at 60,000 goes through and becomes the new mark.
	 */
	@Override
	public void dismiss(int queueId) {
		final long t = new java.util.Date().getTime();
		if (t - service.freshnessWindowMs < 10000) {
			Logger.debug("SkatServiceBinder", "Звоним слишком часто");
			return;
		}
		service.freshnessWindowMs = t;
		synchronized (service.orderHolder) {
			sendSms(String.format(Locale.ENGLISH, "$CLIENTCALL;%s", queueId));
		}
	}

	/**
	 * Below state 2 only tells listeners the order list changed. Otherwise reserved orders are
	 * requested with $GETRESORDS2 when the "rq.reservlists" subscription is absent, or with the
	 * GETATTACHED command when present.
	 */
	@Override
	public void clearOrders() {
		if (service.state < 2) {
			service.notifyOrdersUpdated();
		} else if (!service.isSubscribed("rq.reservlists")) {
			sendSms("$GETRESORDS2");
		} else {
			service.sendCommand("GETATTACHED", "", true);
		}
	}

	/**
	 * True when the key is in serverFeatures; cancelOrder, resetState, markOrderDone and
	 * getOrderState branch on it.
	 */
	@Override
	public boolean isNameTaken(String key) {
		return service.serverFeatures.contains(key);
	}

	@Override
	public void selectOrder(int orderId) {
		if (!isOnline()) {
			return;
		}
		sendSms(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;1", orderId));
	}

	/**
	 * Always sends $ADSITEM;<id> through sendToServer, even when nothing is stored, and returns
	 * the stored article or null.
	 */
	@Override
	public Article getArticle(int articleId) {
		final ArticleRecord record = (ArticleRecord) service.dataStore.articles.findById(articleId);
		Article articleObject = null;
		if (record != null) {
			articleObject = new Article(record);
		}
		service.sendToServer(String.format("$ADSITEM;%s", articleId));
		return articleObject;
	}

	@Override
	public void logout() {
		service.disconnect();
	}

	@Override
	public void setAuthToken(String token) {
		Logger.log("SkatServiceBinder", "Auth token received");
	}

	/**
	 * Returns the order holder's timer value.
	 */
	@Override
	public int getConnectionState() {
		return service.orderHolder.getTimerValue();
	}

	@Override
	public void removeOrder(int id) {
		service.removeOrder(id, false, null);
	}

	@Override
	public void stopTracking() {
		service.dataStore.articles.clear();
	}

	/**
	 * Wraps every stored order record in an Order; getOrders and getTariffs do the same for
	 * completed and active records.
	 */
	@Override
	public List getNotifications() {
		final List<OrderRecord> listAll = service.dataStore.orders.listAll();
		final List orders = new ArrayList();
		for (OrderRecord record : listAll) {
			orders.add(new Order(record));
		}
		return orders;
	}

	/**
	 * Same as removeStateListener for promisedPaymentListeners: null is ignored and unregister
	 * errors are swallowed.
	 */
	@Override
	public void removePaymentsListener(PromisedPaymentsCallback callback) {
		if (callback != null) {
			Logger.debug("SkatServiceBinder", "Unregister articles callback");
			try {
				service.promisedPaymentListeners.callbacks.unregister(callback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Hands the callback to cancelHome; nothing is registered here.
	 */
	@Override
	public void addResultCallback(HomeCallback callback) {
		service.homeModeManager.cancelHome(callback);
	}

	/**
	 * freeTimeoutSec is not read. When online, confirms orderId through the order dispatcher and
	 * then asks the store for the next order.
	 */
	@Override
	public void setOrderStatus(int freeTimeoutSec, int orderId) {
		if (!isOnline()) {
			return;
		}
		Logger.info("skat", "Привязываем заказ вдогонку");
		service.orderDispatcher.confirmOrder(orderId);
		service.dataStore.orders.findNextOrder();
	}

	/**
	 * Unlike the other registrations, an unregister failure is printed and swallowed here, so
	 * register always runs.
	 */
	@Override
	public void addStatusListener(su.zenlebex.client.service.CommandCallback defaultCallback) {
		if (defaultCallback != null) {
			Logger.debug("skat", "Регистрируем command callback");
			try {
				service.commandCallbacks.unregister(defaultCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			service.commandCallbacks.register(defaultCallback);
		}
	}

	/**
	 * Sets connected, then asks for approach times with $GETORDERTIMES only while hasUpdates;
	 * exceptions from sending are swallowed.
	 */
	@Override
	public void start() {
		Logger.info("skat", "принят запрос на загрузку времени подъезда");
		service.connected.set(true);
		try {
			if (service.hasUpdates) {
				sendSms("$GETORDERTIMES");
			}
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * Delivery runs on a new thread per call, so the binder call returns before the message is
	 * delivered and two calls can finish in either order.
	 */
	@Override
	public void sendMessage(final ChatChannel channel, final ChatMessage message, final boolean forward) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.chatNotifier.deliverMessage(channel, message, forward);
			}
		}).start();
	}

	/**
	 * Computes the fare for a finished trip and closes the order. Unless suppressAudio, the price
	 * phrase (when play_price is "1" and the total is above zero) and the thanks phrase are
	 * spoken. With no held order, or doNotSendOrderUpdate set, only the total is returned;
	 * otherwise the order gets status 100 and the total fare, and is reported and released as
	 * below.
	 */
	@Override
	public double calculatePrice(double distanceMeters, boolean suppressAudio, boolean doNotSendOrderUpdate) {
		final Double distance;
		// Example: 0.0 or -5 both make calculate run with no distance; 1200.5 is passed as is.
		if (distanceMeters > 0) {
			distance = distanceMeters;
		} else {
			distance = null;
		}

		final TaxometrResult result = service.taximeter.calculate(distance);
		final BigDecimal price = result.getTotal();
		if (!suppressAudio) {
			final List filenames = new ArrayList();
			if (service.prefs.getString("play_price", "1").equals("1") && price.signum() > 0) {
				service.prefs.getString("currency", "rur");
				filenames.add(Phrases.getPricePhrase(service));
				filenames.addAll(Phrases.getAmountPhrases(service, price.doubleValue()));
			}
			if (service.prefs.getString("play_thank", "1").equals("1")) {
				filenames.add(Phrases.getThanksPhrase(service));
			}
			service.messageSound.speak(TextUtils.join(" ", filenames));
		}

		if (!service.hasOrder() || doNotSendOrderUpdate) {
			Logger.debug("skat", "!!! Текущий заказ пуст. делать дальше нечего");
			return price.doubleValue();
		}

		// hasOrder was checked before the lock, so currentOrder is read again inside it and may be
		// null by now.
		synchronized (service.orderHolder) {
			final Order serviceOrder = service.orderHolder.currentOrder;
			if (serviceOrder == null) {
				return price.doubleValue();
			}
			serviceOrder.setSynchronized(Boolean.FALSE);
			serviceOrder.setStatus(100);
			serviceOrder.setTotalFare(price);

			if (service.session != null && service.lastLocation != null) {
				service.sendCurrentTrack();
			}

			// $CMPLT and orderFlow get the subtotal, while the order's total fare and the spoken
			// amount use getTotal.
			final BigDecimal priceValue = result.getSubtotal();
			String calculationString = "";
			try {
				// A formatting failure is recorded to Crashlytics and leaves the calculation text
				// empty.
				calculationString = service.taximeter.formatCalculation(result.price);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			// Server-known orders, and direct orders with the paid flag, send $CMPLT with
			// subtotal, distance, travel, waiting and idle times and the calculation text, and are
			// added to orderFlow.
			if (!serviceOrder.isDirect() || serviceOrder.isPaidFlag()) {
				sendSms(String.format(Locale.ENGLISH, "$CMPLT;%s;%s;%d;%d;%d;%d;%s", serviceOrder.getId(), priceValue.toPlainString(), service.taximeter
						.getDistanceMeters(), service.taximeter.getTravelTime(), service.taximeter.getWaitingTime(), service.taximeter.getIdleTime(),
						calculationString));
				service.orderFlow.addOrder(serviceOrder.getId().toString(), priceValue, service.taximeter.getDistanceMeters(), service.taximeter
						.getTravelTime(), service.taximeter.getWaitingTime(), service.taximeter.getIdleTime(), calculationString);
			}

			// A direct order without the paid flag is kept locally: distance goes into sortIndex,
			// travel time into sequence and the total into its tariff price (a new Rate when it
			// has none); state is saved and the holder cleared before updateOrder.
			if (serviceOrder.isDirect() && !serviceOrder.isPaidFlag()) {
				Logger.debug("skat", "заказ был самостоятельным и не зарегистрированным на сервере");
				serviceOrder.setAssigned(true);
				serviceOrder.setSortIndex(service.taximeter.getDistanceMeters());
				serviceOrder.setSequence(service.taximeter.getTravelTime());
				if (serviceOrder.hasRate()) {
					serviceOrder.getTariff().setPrice(price);
				} else {
					final Rate tariff = new Rate();
					tariff.setPrice(price);
					serviceOrder.setTariff(tariff);
				}
				service.orderHolder.saveStateToFile();
				service.orderHolder.clearOrder();
				service.updateOrder(serviceOrder);
			} else {
				Logger.debug("skat", "Мониторинг самостоятельного заказа не осуществляется");
				// Noncash orders stay in the holder; cash ones clear currentUserId and the holder
				// after saving state.
				if (!serviceOrder.isNoncashPayment()) {
					service.orderHolder.saveStateToFile();
					if (service.hasOrder()) {
						service.currentUserId = null;
					}
					service.orderHolder.clearOrder();
				}
				service.updateOrder(serviceOrder);
			}
		}
		return price.doubleValue();
	}

	@Override
	public void stopSearch() {
		Logger.debug("skat", "Отключаем показ предварительного заказа в сообщении");
		service.showPreorderInMessage = false;
	}

	/**
	 * Offline does nothing; otherwise the value goes to activateOrder, which treats it as an order
	 * id.
	 */
	@Override
	public void setTariff(int tariffRateId) throws RemoteException {
		if (!isOnline()) {
			return;
		}
		activateOrder(tariffRateId);
	}

	@Override
	public void setHomePoint(double lat, double lon, int limit, HomeCallback callback) {
		service.homeModeManager.setPointHome(lat, lon, limit, callback);
	}

	@Override
	public void startNavigation() {
		service.regionsLoaded = false;
	}

	/**
	 * Stores the value into currentUserId, which reload uses as an order id.
	 */
	@Override
	public void setDriverState(int status) {
		service.currentUserId = status;
	}

	/**
	 * After registering into regionsListeners, the callback gets the current state at once:
	 * onStateChanged with confirmedOrderId and lastPosY when an id is confirmed, else
	 * onRegionsCleared, then onRegions with getFavorites, which can be null. A RemoteException
	 * from the callback propagates.
	 */
	@Override
	public void addMessageListener(RegionsCallback regionsCallback) throws RemoteException {
		if (regionsCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register regions callback");
		try {
			service.regionsListeners.callbacks.unregister(regionsCallback);
		} finally {
			service.regionsListeners.callbacks.register(regionsCallback);
		}
		if (service.confirmedOrderId != null) {
			regionsCallback.onStateChanged(service.confirmedOrderId, service.lastPosY);
		} else {
			regionsCallback.onRegionsCleared();
		}
		regionsCallback.onRegions(getFavorites());
	}

	/**
	 * Same unregister-then-register pattern, into taximeterListeners.
	 */
	@Override
	public void addUpdateListener(TaximeterCallback taximeterCallback) {
		if (taximeterCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register taximeter callback");
		try {
			service.taximeterListeners.callbacks.unregister(taximeterCallback);
		} finally {
			service.taximeterListeners.callbacks.register(taximeterCallback);
		}
	}

	/**
	 * Picks the next stored order; if there is one the meter is reset and the order handed to
	 * handleOrder, otherwise only the status is broadcast.
	 */
	@Override
	public void resume() {
		final Order orderToResume = service.dataStore.orders.findNextOrder();
		if (orderToResume != null) {
			service.taximeter.resetMeter();
			service.handleOrder(orderToResume, true);
		} else {
			service.broadcastStatus();
		}
	}

	/**
	 * ratesRequested is set whether or not $GETRTS goes out.
	 */
	@Override
	public void saveState() {
		Logger.info("skat", "принят запрос на загрузку тарифов");
		service.ratesRequested = true;
		if (service.hasUpdates) {
			sendSms("$GETRTS");
		}
	}

	@Override
	public void connect() {
		sendSms("$ADSLIST");
	}

	/**
	 * Returns null while the service is not active, even when a location is known.
	 */
	@Override
	public Location getLastLocation() {
		if (service.isActive()) {
			return service.lastLocation;
		}
		return null;
	}

	/**
	 * activeOrderIndex is reset to 1 by resetState and markOrderDone.
	 */
	@Override
	public int getOrderCount() {
		Logger.debug("skat", "Запрошен номер экрана "+ service.activeOrderIndex);
		return service.activeOrderIndex;
	}

	@Override
	public void unregisterReceiver(String eventType, int eventCode, long eventData) {
		service.stateBroadcaster.unsubscribe(eventType, eventCode, eventData);
	}

	@Override
	public List getChannelNames() {
		return service.smsTemplates;
	}

	@Override
	public void setVehicleType(int vehicleClass) {
		sendSms("$GETORDSTATUS;" + vehicleClass);
	}

	/**
	 * Stops the meter only when the held order has this id; any other id does nothing.
	 */
	@Override
	public void markAsRead(int orderId) {
		if (service.hasOrder() && service.orderHolder.currentOrder.getId() == orderId) {
			service.taximeter.stopTaximeter();
		}
	}

	/**
	 * Sends $REG with latitude before longitude, unlike $ONPLACE and $CFRM; with no location both
	 * are 0, e.g. "$REG;12;0.000000;0.000000".
	 */
	@Override
	public void registerInRegion(int orderId) {
		if (!isOnline()) {
			return;
		}
		double latitude = 0;
		double longitude = 0;
		if (service.lastLocation != null) {
			longitude = service.lastLocation.getLongitude();
			latitude = service.lastLocation.getLatitude();
		}
		sendSms(String.format(Locale.ENGLISH, "$REG;%d;%f;%f", orderId, latitude, longitude));
	}

	/**
	 * Works on the held order or, with none held, a stored one; another id while an order is held
	 * does nothing. Orders with operator markup in percent go through getOrder and its status 3
	 * path; others are loaded into the holder if nothing is held, and then stop sends $ONPLACE and
	 * starts the free-wait timer.
	 */
	@Override
	public void setNavigationMode(int orderId) {
		if (!isOnline()) {
			return;
		}
		Order currentOrder = null;
		if (service.hasOrder()) {
			currentOrder = service.orderHolder.currentOrder;
		}
		if (currentOrder != null && !currentOrder.getId().equals(orderId)) {
			return;
		}
		if (currentOrder == null) {
			currentOrder = service.dataStore.orders.findOrder(orderId);
		}
		if (currentOrder != null) {
			if (currentOrder.isOperatorMarkupInPercent()) {
				getOrder(orderId);
			} else {
				if (!service.hasOrder()) {
					service.taximeter.resetMeter();
					service.handleOrder(currentOrder, true);
				}
				stop();
			}
		}
	}

	@Override
	public int[] getOrderIds() {
		// Every comma-separated entry must be an integer, e.g. "5,10,15" gives [5, 10, 15]. An
		// empty pref gives no entries; an entry with spaces makes parseInt throw
		// NumberFormatException.
		final String times = service.prefs.getString("orderTimeChoose", "");
		final String[] orders = StringUtils.isEmpty(times) ? new String[0] : times.split(",");
		final int[] ids = new int[orders.length];
		for (int i = 0; i < orders.length; i++) {
			ids[i] = Integer.parseInt(orders[i]);
		}
		return ids;
	}

	/**
	 * Removes every pending post and delayed runnable from handler, including the 20-second
	 * receipt timeout and queued distance lookups; a failure is only printed.
	 */
	@Override
	public void onResult(boolean result) {
		try {
			handler.removeCallbacksAndMessages(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void addPaymentsListener(PromisedPaymentsCallback nearbyListener) {
		if (nearbyListener == null) {
			return;
		}
		// Registers the callback in promisedPaymentListeners and then asks the server with
		// $PROMISEDPAYMENTALLOWED.
		Logger.debug("SkatServiceBinder", "Register PromisedPayments callback");
		try {
			service.promisedPaymentListeners.callbacks.unregister(nearbyListener);
		} finally {
			service.promisedPaymentListeners.callbacks.register(nearbyListener);
		}
		service.sendToServer("$PROMISEDPAYMENTALLOWED");
	}

	/**
	 * Like getOrder, it clears currentUserId before selecting. The loaded order goes to status 4
	 * with the hello phrase queued and the meter reset.
	 */
	@Override
	public Order getOrderDetails(int id) {
		synchronized (service.orderHolder) {
			service.currentUserId = null;
			service.setPreOrderById(id);
			if (service.hasOrder()) {
				// The order is reloaded from the store by id and used without a null check, so the
				// store must hold it once setPreOrderById succeeds.
				final Order order = service.dataStore.orders.findOrder(id);
				order.setSynchronized(Boolean.FALSE);
				service.orderHolder.stopTimer();
				if (service.prefs.getString("play_hello", "1").equals("1")) {
					service.messageSound.speak(Phrases.getHelloPhrase(service));
				}
				if (service.lastLocation != null) {
					// Longitude comes before latitude, and the track is sent only when a location
					// is known.
					sendSms(String.format(Locale.ENGLISH, "$ORDST;%s;4;%f;%f", order.getId(), service.lastLocation.getLongitude(), service.lastLocation
							.getLatitude()));
					service.sendCurrentTrack();
				} else {
					sendSms(String.format(Locale.ENGLISH, "$ORDST;%s;4", order.getId()));
				}
				service.taximeter.resetMeter();
				// Skipped while the meter already runs; a set tariff becomes the meter rate, an
				// unset one only contributes its fixed price.
				if (order.hasRate() && !service.taximeter.isRunning()) {
					final Rate tariff = order.getTariff();
					if (tariff.isSet()) {
						service.taximeter.setRate(tariff);
					} else {
						service.taximeter.setPriceValue(tariff.getPrice());
					}
				}
				service.taximeter.start(order, false, true);
				service.applyOrderStatus(4);
				service.updateOrder(order);
				service.orderHolder.saveStateToFile();
				service.dataStore.orders.save(order);
				return order;
			}
			return null;
		}
	}

	@Override
	public void selectProfile(int profileId) {
		service.sendProfileChange(profileId);
	}

	/**
	 * Same unregister-then-register pattern, into regionCarsListeners.
	 */
	@Override
	public void addRouteListener(RegionCarsCallback regionCarsCallback) {
		if (regionCarsCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register region cars callback");
		try {
			service.regionCarsListeners.callbacks.unregister(regionCarsCallback);
		} finally {
			service.regionCarsListeners.callbacks.register(regionCarsCallback);
		}
	}

	/**
	 * Returns false unless a home override is active and the binder is online, or when the
	 * acceptOrder rule about an active order below status 4 fails, which also reports error 100;
	 * then forces home mode for the order and returns true.
	 */
	@Override
	public boolean offerOrder(int orderId, HomeCallback callback) {
		if (!service.homeModeManager.hasHomeOverride()) {
			return false;
		}
		if (!isOnline()) {
			return false;
		}
		final Order activeOrder = service.getActiveOrder();
		if (activeOrder != null && activeOrder.getStatus() != 4) {
			service.notifyError(100, service.getString(R.string.next_order_only_on_process));
			return false;
		}
		service.homeModeManager.forceHomeForOrder(orderId, callback);
		return true;
	}

	/**
	 * Sets smsTemplatesRequested and sends $GETSMSTMPLTS only while hasUpdates.
	 */
	@Override
	public void stopNavigation() {
		Logger.info("skat", "принят запрос на загрузку шаблонов сообщений");
		service.smsTemplatesRequested = true;
		if (service.hasUpdates) {
			sendSms("$GETSMSTMPLTS");
		}
	}

	/**
	 * Returns the long value that stateBroadcaster.subscribe gives.
	 */
	@Override
	public long registerReceiver(String eventType, int eventCode, ResultReceiver receiver) {
		return service.stateBroadcaster.subscribe(eventType, eventCode, receiver);
	}

	/**
	 * Rejects the dispatcher's current offer only while one is running; otherwise nothing happens.
	 */
	@Override
	public void clearChat() {
		Logger.debug("skat", "Отклоняем заказ вдогонку");
		if (service.orderDispatcher.isOnTheRun()) {
			service.orderDispatcher.rejectCurrent();
		}
	}

	/**
	 * When pref "asklogin" is true and no login is pending (login sets hasPendingStart), every
	 * status listener gets onStopped, each failure printed and skipped, and the broadcast is
	 * closed with finishBroadcast. The status is broadcast in every case.
	 */
	@Override
	public void sync() {
		Logger.debug("SkatServiceBinder", "Запрос логина " + service.prefs.getBoolean("asklogin", false) + " && " + !service.hasPendingStart);
		if (service.prefs.getBoolean("asklogin", false) && !service.hasPendingStart) {
			Logger.debug("SkatServiceBinder", "Запрос логина");
			for (StatusCallback callback : (ArrayList<StatusCallback>) service.statusListeners.getBroadcastItems()) {
				try {
					callback.onStopped();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			service.statusListeners.finishBroadcast();
		}
		service.broadcastStatus();
	}

	/**
	 * Reads connectionRequired; among the binder's methods only setDebug sets it.
	 */
	@Override
	public boolean isOnline() {
		return service.connectionRequired.get();
	}

	/**
	 * Closes an order and returns the id to show next. If the held order has this id, its stored
	 * record must have a cancel status or a RemoteException is thrown; otherwise the holder is
	 * cleared, its timer stopped, reset and saved. The stored record is then deleted. If another
	 * order is held its id is returned; else the next stored order is loaded (through handleOrder
	 * when nothing is held) and its id returned. orderSound plays in both cases, and 0 means no
	 * next order.
	 */
	@Override
	public int getOrderDistance(int orderId) throws RemoteException {
		synchronized (service.orderHolder) {
			if (service.hasOrder() && service.orderHolder.currentOrder.getId() == orderId) {
				final OrderRecord rejectedOrder = (OrderRecord) service.dataStore.orders.getRecord(service.orderHolder.currentOrder.getId());
				if (rejectedOrder == null || !OrderStatusChecks.isCancelStatus(rejectedOrder.status)) {
					throw new RemoteException("Can not close active order");
				}
				service.orderHolder.clearOrder();
				service.orderHolder.stopTimer();
				service.orderHolder.resetOrder();
				service.orderHolder.saveStateToFile();
			}
		}
		service.dataStore.orders.delete(orderId);
		if (service.hasOrder() && service.orderHolder.currentOrder.getId() != orderId) {
			service.soundPlayer.play("orderSound");
			return service.orderHolder.currentOrder.getId();
		} else {
			final Order nextOrder = service.dataStore.orders.findNextOrder();
			if (nextOrder != null) {
				if (!service.hasOrder()) {
					service.taximeter.resetMeter();
					service.handleOrder(nextOrder, true);
				}
				service.soundPlayer.play("orderSound");
				return nextOrder.getId();
			}
		}
		return 0;
	}

	@Override
	public void openChat() {
		service.clearPendingState();
	}

	@Override
	public String resolveAddress(String command, String responsePattern) {
		return service.sendCommand(command, responsePattern, true);
	}

	/**
	 * Skipped when uri is null or there is no session; setCredentials calls it with "SMS".
	 */
	@Override
	public void updateAddresses(String uri, String[] hostnames) {
		if (uri != null && service.session != null) {
			service.session.sendCommand(uri, hostnames);
		}
	}

	@Override
	public void setCurrentOrder(Order order) {
		Logger.info("skat", "Устанавливаем активный заказ");
		service.handleOrder(order, true);
	}

	/**
	 * Removes from orderListeners, the list addChatListener fills.
	 */
	@Override
	public void removeChatListener(OrderCallback orderCallback) {
		if (orderCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister order callback");
			try {
				service.orderListeners.callbacks.unregister(orderCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * session is dereferenced without a check, so this and getCredentials need a live session.
	 */
	@Override
	public Server getServer() {
		return service.session.getServer();
	}

	@Override
	public List getFavorites() {
		// null when regionsById is null. Entries must map Integer to LabeledRange, and regions
		// come out in map iteration order, all unselected.
		if (service.regionsById == null) {
			return null;
		}
		final List result = new ArrayList(service.regionsById.size());
		for (Map.Entry entry : service.regionsById.entrySet()) {
			final Integer key = (Integer) entry.getKey();
			final LabeledRange range = (LabeledRange) entry.getValue();
			final Region region = new Region();
			region.id = key;
			region.name = range.getLabel();
			region.minValue = range.getMinValue();
			region.maxValue = range.getMaxValue();
			region.selected = false;
			result.add(region);
		}
		return result;
	}

	@Override
	public void unbind() {
	}

	@Override
	public void openSettings() {
		service.currentUserId = null;
	}

	@Override
	public List getOrders() {
		final List<OrderRecord> listCompleted = service.dataStore.orders.listCompleted();
		final List orders = new ArrayList();
		for (OrderRecord order : listCompleted) {
			orders.add(new Order(order));
		}
		return orders;
	}

	@Override
	public List getTariffs() {
		final List<OrderRecord> listActive = service.dataStore.orders.listActive();
		final List orders = new ArrayList();
		for (OrderRecord order : listActive) {
			orders.add(new Order(order));
		}
		return orders;
	}

	@Override
	public List getCredentials() {
		return service.session.getCredentials();
	}

	@Override
	public void subscribe(int orderId, HomeCallback callback) {
		service.homeModeManager.setDistrictHome(orderId, callback);
	}

	/**
	 * Same as calculatePrice with the order update always sent.
	 */
	@Override
	public double computeDistance(double distance, boolean suppressAudio) {
		return calculatePrice(distance, suppressAudio, false);
	}

	/**
	 * Returns service.state, the value compared with 2 in isFavorite, clearOrders and
	 * clearFilters.
	 */
	@Override
	public int getVersion() {
		return service.state;
	}

	/**
	 * Returns lastServerMessage, the text setCredentials appends to.
	 */
	@Override
	public String getServerUrl() {
		return service.lastServerMessage;
	}

	@Override
	public void requestHomeState(HomeCallback callback) {
		service.homeModeManager.requestHome(callback);
	}

	/**
	 * Registers into fiscalListeners, which receive setOrderFlag's receipt results.
	 */
	@Override
	public void addTrackListener(FiscalCallback fiscalCallback) {
		if (fiscalCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register fiscal callback");
		try {
			service.fiscalListeners.callbacks.unregister(fiscalCallback);
		} finally {
			service.fiscalListeners.callbacks.register(fiscalCallback);
		}
	}

	@Override
	public void removeUpdateListener(TaximeterCallback taximeterCallback) {
		if (taximeterCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister taximeter callback");
			try {
				service.taximeterListeners.callbacks.unregister(taximeterCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Most commands in the binder go through here; a null command, or no session, sends nothing
	 * and gives no sign of it.
	 */
	@Override
	public void sendSms(String command) {
		if (command != null) {
			if (service.session != null) {
				service.session.sendRaw(command);
			}
		}
	}

	/**
	 * Prefers the meter's own order when it is not cancelled and has this id. Otherwise the stored
	 * order, if any, gets its extras prepared and, while the meter runs on a held order with the
	 * same id, the live total fare; null when nothing is stored.
	 */
	@Override
	public Order getOrderById(int orderId) {
		final Order currentOrder = service.taximeter.getOrder();
		if (currentOrder != null && !OrderStatusChecks.isCancelStatus(currentOrder.getStatus()) && currentOrder.getId() != null && currentOrder.getId() == orderId) {
			return currentOrder;
		}
		final Order order = service.dataStore.orders.findOrder(orderId);
		if (order == null) {
			return null;
		}
		service.prepareExtras(order);
		if (service.taximeter.isRunning() && service.orderHolder.currentOrder.getId().equals(order.getId())) {
			order.setTotalFare(service.taximeter.getTotalFare());
		}
		return order;
	}

	/**
	 * Sets hasPendingStart, which makes sync skip the login prompt, stores the credentials when a
	 * session exists, and reconnects in every case.
	 */
	@Override
	public void login(String login, String md5Password) {
		Logger.debug("skat", "Устанавливаем логин и пароль: " + login);
		service.hasPendingStart = true;
		if (service.session != null) {
			service.session.setCredentials(login, md5Password);
		}
		SkatService.runReconnect(service);
	}

	/**
	 * Builds "<pickup address>;<destination>;<note>" for the held order, or an empty string with
	 * no order or no pickup place. The destination part joins street and house with ", ", skips a
	 * null part and stays empty with no destination, e.g. street "Main" with no house gives
	 * "Main".
	 */
	@Override
	public String getToken() {
		final Order order = service.orderHolder.currentOrder;
		if (order == null) {
			return "";
		}
		Logger.debug("skat", "Текущий заказ: " + order.getId());
		final Place from = order.getFrom();
		if (from == null) {
			return "";
		}
		final Place destination = order.getDestination();
		String to = "";
		if (destination != null) {
			to = Joiner.on(", ").skipNulls().join(new Object[] { destination.getStreet(), destination.getHouse() });
		}
		return String.format("%s;%s;%s", new Object[] { from.formatAddress(service), to, order.getNote() });
	}

	/**
	 * History loads on a new thread, so the call returns before it finishes.
	 */
	@Override
	public void openChannel(final ChatChannel target) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.chatNotifier.loadHistory(target);
			}
		}).start();
	}

	/**
	 * For a held order sends $ONPLACE (with longitude and latitude when known), sets status 3 and
	 * starts the free-wait timer from freeTimeoutMinutes, which reload copies from the taximeter;
	 * e.g. 5 minutes gives 300 seconds.
	 */
	@Override
	public void stop() {
		synchronized (service.orderHolder) {
			if (service.hasOrder()) {
				if (service.lastLocation != null) {
					sendSms(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", service.orderHolder.currentOrder.getId(),
							service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
				} else {
					sendSms(String.format(Locale.ENGLISH, "$ONPLACE;%s", service.orderHolder.currentOrder.getId()));
				}
				service.applyOrderStatus(3);
				service.orderHolder.startTimerWith(service.freeTimeoutMinutes * 60, true);
				service.orderHolder.saveStateToFile();
			}
		}
	}

	/**
	 * Reserves an order, only when online. Without the "rq.reservlists" subscription it sends
	 * $RESORD through sendToServer and refreshes lists through clearOrders. With it, the RESORD
	 * reply sets the stored order to status 51 on a blank error or 95 otherwise and pushes it;
	 * findOrder must return the order, since the reply handler uses it without a null check.
	 */
	@Override
	public void unsubscribe(final int orderId) {
		if (!isOnline()) {
			return;
		}
		if (!service.isSubscribed("rq.reservlists")) {
			service.sendToServer("$RESORD;" + orderId);
			clearOrders();
			return;
		}
		service.session.sendNumber("RESORD", orderId, new CommandCallback() {
			@Override
			public void onResult(String data, String error, List items) {
				final Order order = service.dataStore.orders.findOrder(orderId);
				if (StringUtils.isBlank(error)) {
					order.setStatus(51);
				} else {
					order.setStatus(95);
				}
				service.updateOrder(order);
			}
		});
	}

	/**
	 * Unlike the other load requests, $GETRGNS goes out without checking hasUpdates.
	 */
	@Override
	public void refreshLocation() {
		Logger.info("skat", "принят запрос на загрузку районов");
		service.regionsRequested = true;
		sendSms("$GETRGNS");
	}

	/**
	 * True only with the "rq.getdistance" subscription and pref "request_distance_enable" set to
	 * "1"; both distance lookups require it.
	 */
	@Override
	public boolean isAuthorized() {
		return service.isSubscribed("rq.getdistance") && "1".equals(service.prefs.getString("request_distance_enable", "0"));
	}

	/**
	 * A null article list gives an empty result.
	 */
	@Override
	public List getArticles() {
		final List articles = new ArrayList();
		final List<ArticleRecord> listAll = service.dataStore.articles.listAll();
		if (listAll != null) {
			for (ArticleRecord article : listAll) {
				articles.add(new Article(article));
			}
		}
		return articles;
	}

	@Override
	public void hideNotifications() {
		service.clearNotifications();
	}

	@Override
	public List getGlobalExtras() {
		return service.getGlobalExtras();
	}

	/**
	 * true sends busy state 3, false sends 0.
	 */
	@Override
	public void setAutoAccept(boolean autoConfirm) {
		Logger.debug("skat", "Запрашиваем смену статуса busy=" + autoConfirm);
		String statusCode;
		if (autoConfirm) {
			statusCode = "$SETBUSYSTATE;3";
		} else {
			statusCode = "$SETBUSYSTATE;0";
		}
		sendSms(statusCode);
	}

	/**
	 * Reads hasUpdates, the flag that also gates most of the $GET requests.
	 */
	@Override
	public boolean isConnected() {
		return service.hasUpdates;
	}

	@Override
	public void setSoundEnabled(boolean enabled) {
		service.checkAutoRegistration(enabled);
	}

	/**
	 * Sets connectionRequired, the flag isOnline returns, so false makes every isOnline check fail
	 * and those calls return early.
	 */
	@Override
	public void setDebug(boolean debug) {
		service.connectionRequired.set(debug);
	}

	/**
	 * Deletes the stored article with this id.
	 */
	@Override
	public void setVisibility(int articleId) {
		service.dataStore.articles.delete(articleId);
	}

	@Override
	public void removeConnectionListener(StatusCallback statusCallback) {
		if (statusCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister status callback");
			try {
				service.statusListeners.callbacks.unregister(statusCallback);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Returns the service's active order, which can be null, refreshing its total fare from the
	 * meter while it runs.
	 */
	@Override
	public Order getCurrentOrder() {
		final Order activeOrder = service.getActiveOrder();
		if (service.taximeter.isRunning() && activeOrder != null) {
			activeOrder.setTotalFare(service.taximeter.getTotalFare());
		}
		return activeOrder;
	}

	@Override
	public void pingServer() {
		service.taximeter.clearTaximeter();
	}

	/**
	 * Posts the lookup to handler, so the checks and the send run on its thread; a null receiver
	 * returns with nothing sent. addresses holds flattened pairs as given, e.g. {10.0, 20.0, 11.0,
	 * 21.0} becomes [[10.0,20.0],[11.0,21.0]] as "e", while the start is [latitude, longitude] as
	 * "s". An odd length, no location or session, or a false isAuthorized or isConnected sends
	 * code 1.
	 */
	@Override
	public void reportLocation(final Location location, final double[] addresses, final ResultReceiver resultReceiver) {
		if (resultReceiver == null) {
			return;
		}
		handler.post(() -> {
            if (!isAuthorized() || !isConnected() || service.session == null || location == null || addresses == null || addresses.length % 2 != 0) {
                resultReceiver.send(1, null);
                return;
            }
            try {
                final JSONArray path = new JSONArray();
                for (int i = 0; i < addresses.length; i += 2) {
                    final JSONArray point = new JSONArray().put(addresses[i]).put(addresses[i + 1]);
                    path.put(point);
                }
                final JSONObject arguments = new JSONObject();
                arguments.put("s", new JSONArray().put(location.getLatitude()).put(location.getLongitude()));
                arguments.put("e", path);
                // The timeout comes from prefs through SettingsReader; DistancesCallback checks
                // the reply against path's length.
                final long timeout = SettingsReader.getDistanceTimeoutMillis(service.prefs);
                service.sendJsonRequest("GETDISTANCES", arguments, timeout, new DistancesCallback(this, path, resultReceiver));
            } catch (JSONException | RuntimeException ex) {
                Logger.warn("SkatServiceBinder", "GETDISTANCES failed: " + ex);
                resultReceiver.send(1, null);
            }
        });
	}

	@Override
	public void setOrderSelected(int orderId) {
		service.setPreOrderById(orderId);
	}

	/**
	 * Returns the taximeter summary with the flag false, the same text getStatusText(false) gives.
	 */
	@Override
	public String getUserName() {
		return service.taximeter.getSummary(false);
	}

	/**
	 * Without the subscription, asks with $GETRESORDS2 and clears the free list at once; below
	 * state 2 it only clears; otherwise the GETFREERES reply, parsed as a JSON array of orders,
	 * replaces the list.
	 */
	@Override
	public void clearFilters() {
		if (!service.isSubscribed("rq.reservlists")) {
			sendSms("$GETRESORDS2");
			service.setFreeReservations(new ArrayList());
		} else if (service.state < 2) {
			service.setFreeReservations(new ArrayList());
		} else {
			service.session.sendQuoted("GETFREERES", "", new CommandCallback() {
                @Override
                public void onResult(String data, String error, List items) {
                    final List parsed = new ArrayList();
                    try {
                        final JSONArray orders = new JSONArray(data);
                        // Each free reservation gets status 50, is marked reserved, is stored
                        // and is registered with the service.
                        for (int i = 0; i < orders.length(); i++) {
                            final Order order = new Order(orders.getJSONObject(i));
                            order.setStatus(50);
                            order.setReserved(true);
                            service.prepareExtras(order);
                            // Stored, so the RESORD reply finds the reservation taken.
                            service.dataStore.orders.save(order);
                            parsed.add(order);
                        }
                    } catch (JSONException | NullPointerException e) {
                        // Ignored
                    }
                    service.setFreeReservations(parsed);
                }
            });
		}
	}

	/**
	 * Requests a fiscal receipt. Every fiscal listener first gets onFiscalStatus. Without
	 * "rq.ordercheck", the legacy text command goes out and a 20-second timer reports TIMEOUT
	 * errors; with it, ORDERCHECK is sent as JSON and its reply reports onReceiptPrinted with
	 * printCheckData (or the meter summary when that is blank) or onReceiptError with the error.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setOrderFlag(final int orderId, boolean cashless) {
		for (FiscalCallback callback : (ArrayList<FiscalCallback>) service.fiscalListeners.getBroadcastItems()) {
			try {
				callback.onFiscalStatus(orderId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		service.fiscalListeners.finishBroadcast();

		if (!service.isSubscribed("rq.ordercheck")) {
			// The binder is stored as the service's binder before the legacy command is sent.
			service.binder = this;
			// cashless true gives "0" here and isNoncash false below; e.g. order 9 with cashless
			// false sends "$ORDERCHECK;9;1".
			service.sendToServer(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;%s", orderId, cashless ? "0" : "1"));
			// Fires after 20,000 ms unless onResult(boolean) clears handler first; each listener
			// then gets onReceiptError with "TIMEOUT" and the meter summary.
			handler.postDelayed(() -> {
				for (FiscalCallback callback1 : (ArrayList<FiscalCallback>) service.fiscalListeners.getBroadcastItems()) {
					try {
						callback1.onReceiptError(orderId, "TIMEOUT", service.taximeter.getSummary(true));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				service.fiscalListeners.finishBroadcast();
			}, 20000);
			return;
		}
		final JSONObject parameters = new JSONObject();
		try {
			parameters.put("orderId", orderId);
			parameters.put("isNoncash", !cashless);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		service.sendCommand("ORDERCHECK", parameters, new CommandCallback() {
			@Override
			public void onResult(String result, String error, List params) {
				for (FiscalCallback callback : (ArrayList<FiscalCallback>) service.fiscalListeners.getBroadcastItems()) {
					try {
						if (error == null) {
							// getString throws when "printCheckData" is missing, and the catch
							// below then skips this listener without any callback.
							final String printCheckData = new JSONObject(result).getString("printCheckData");
							String content = printCheckData;
							if (StringUtils.isBlank(printCheckData)) {
								content = service.taximeter.getSummary(true);
							}
							callback.onReceiptPrinted(orderId, result, content);
						} else {
							callback.onReceiptError(orderId, error, service.taximeter.getSummary(true));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				service.fiscalListeners.finishBroadcast();
			}
		});
	}

	@Override
	public void removeProfileListener(OrdersCallback ordersCallback) {
		if (ordersCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister orders callback");
			try {
				service.ordersListeners.callbacks.unregister(ordersCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Allows one held order: a held order with another id throws RemoteException; with none held,
	 * the stored order is loaded into the holder after a meter reset. destroy then starts the
	 * meter and reports status 4.
	 */
	void activateOrder(int orderId) throws RemoteException {
		if (service.hasOrder()) {
			if (service.orderHolder.currentOrder.getId() != orderId) {
				throw new RemoteException("One active order supported only");
			}
		} else {
			service.taximeter.resetMeter();
			final Order serviceOrder = service.dataStore.orders.findOrder(orderId);
			service.handleOrder(serviceOrder, true);
		}
		destroy();
	}

	/**
	 * Returns the taximeter's rate list, or null after logging when rates are not loaded.
	 */
	@Override
	public List getPhones() {
		List iterator = service.taximeter.getRates();
		if (iterator == null) {
			Logger.info("SKAT", "Тарифы не загружены");
			iterator = null;
		}
		return iterator;
	}

	@Override
	public boolean hasActiveOrder() {
		return service.hasOrder();
	}

	@Override
	public int getPendingCount() {
		return service.getActiveOrderCount();
	}

	@Override
	public int getOrderLimit() {
		return service.getPendingCount();
	}

	/**
	 * Returns the holder's previousOrder.
	 */
	@Override
	public Order getSelectedOrder() {
		return service.orderHolder.previousOrder;
	}

	@Override
	public PendingOrder getPendingOrderById(int id) {
		return service.removePendingOrder(id);
	}

	/**
	 * Clears every stored order.
	 */
	@Override
	public void stopLocationUpdates() {
		service.dataStore.orders.clear();
	}

	/**
	 * Registers into locationListeners and sends a snapshot; then, while the service is active
	 * with a known location, pushes that location at once, with bearing -1 when it has none.
	 */
	@Override
	public void addMapListener(LocationCallback locationCallback) throws RemoteException {
		if (locationCallback != null) {
			Logger.debug("SkatServiceBinder", "Register extras callback");
			try {
				service.locationListeners.callbacks.unregister(locationCallback);
			} finally {
				service.locationListeners.callbacks.register(locationCallback);
			}
			service.sendSnapshot(locationCallback);
			if (service.isActive() && service.lastLocation != null) {
				final Location l = service.lastLocation;
				final Location lastLocation = service.lastLocation;
				float n = -1.0f;
				if (lastLocation.hasBearing()) {
					n = service.lastLocation.getBearing();
				}
				locationCallback.onLocationChanged(l.getLatitude(), service.lastLocation.getLongitude(), n, service.lastLocation.getSpeed(),
						service.lastLocation.getAccuracy());
			}
		}
	}

	@Override
	public String getStatusText(boolean withRouter) {
		return service.taximeter.getSummary(withRouter);
	}

	/**
	 * Appends a "<login> > <name>" entry to lastServerMessage, newline-separated after the first;
	 * e.g. from "" with "a","b" it becomes "a > b", and "c","d" next gives "a > b\nc > d". Both
	 * values then go through updateAddresses as "SMS". lastServerMessage must be non-null.
	 */
	@Override
	public void setCredentials(String login, String name) {
		if (service.lastServerMessage.length() != 0) {
			service.lastServerMessage = service.lastServerMessage + "\n" + login + " > " + name;
		} else {
			service.lastServerMessage = service.lastServerMessage + login + " > " + name;
		}
		updateAddresses("SMS", new String[] { login, name });
	}

	@Override
	public void close() {
		service.notStartedNotificator.disable();
	}

	@Override
	public void setMinFare(int acceptHour) {
		// The price the driver typed goes on the meter, so the completion that follows sends it.
		service.taximeter.setPriceValue(BigDecimal.valueOf(acceptHour));
	}

	@Override
	public void switchRegion(int regionId) {
	}

	@Override
	public void removeTrackListener(FiscalCallback fiscalCallback) {
		if (fiscalCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister fiscal callback");
			try {
				service.fiscalListeners.callbacks.unregister(fiscalCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Unregisters from commandCallbacks, the list addStatusListener fills; exceptions propagate.
	 */
	@Override
	public void removeLocationListener(su.zenlebex.client.service.CommandCallback commandCallback) {
		service.commandCallbacks.unregister(commandCallback);
	}

	/**
	 * Enabled taximeter rates, plus a copy of the current order's tariff when it is set and the
	 * list holds no equal copy; the contains check uses Rate.equals.
	 */
	@Override
	public List getRates() {
		final List list = new ArrayList();
		final List rates = service.taximeter.getRates();
		for (Rate rate : (List<Rate>) rates) {
			if (rate.isDisabled()) {
				continue;
			}
			list.add(rate);
		}
		final Order currentOrder = getCurrentOrder();
		if (currentOrder != null) {
			final Rate tariff2 = currentOrder.getTariff();
			if (tariff2 != null && tariff2.isSet() && !list.contains(tariff2.copy())) {
				list.add(tariff2.copy());
			}
		}
		return list;
	}

	/**
	 * Reports payment for orderId and logs it to orderFlow, even when the order is not held. Only
	 * for the held order does it go on to getOrderDistance and return its result, which throws
	 * unless the stored status is a cancel status; otherwise returns 0.
	 */
	@Override
	public int getOrderState(int orderId) throws RemoteException {
		synchronized (service.orderHolder) {
			// The "noncash.ordpay" entry in serverFeatures selects $ORDPAY. Otherwise status 100 is
			// sent.
			if (isNameTaken("noncash.ordpay")) {
				sendSms(String.format(Locale.ENGLISH, "$ORDPAY;%s", orderId));
			} else {
				sendSms(String.format(Locale.ENGLISH, "$ORDST;%s;100", orderId));
			}
			service.orderFlow.logPayment(String.valueOf(orderId));
			if (!service.hasOrder() || orderId != service.orderHolder.currentOrder.getId()) {
				return 0;
			}
			return getOrderDistance(orderId);
		}
	}

	@Override
	public ChatChannel getChannel(String channelName) {
		final ChatChannelRecord chatChannel = (ChatChannelRecord) service.dataStore.chats.findRecord(channelName);
		if (chatChannel == null) {
			return null;
		}
		return new ChatChannel(chatChannel.data);
	}

	/**
	 * After registering, counts and the next pickup address are gathered on a new thread and sent
	 * as onStatusChanged, onCodeReceived, onProgressChanged and onDetailsReceived; the address
	 * stays null when the next order is the held one.
	 */
	@Override
	public void addConnectionListener(final StatusCallback statusCallback) {
		if (statusCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register status callback");
		try {
			service.statusListeners.callbacks.unregister(statusCallback);
		} finally {
			service.statusListeners.callbacks.register(statusCallback);
		}
		// Besides statusListeners, the callback is also handed to the service's own list.
		service.sendStatusSnapshot(statusCallback);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int activeFlag = service.getActiveOrderCount();
				final int pending = service.getPendingCount();
				final int active = service.dataStore.orders.listActive().size();
				final Order nextOrder = service.dataStore.orders.findNextOrder();
				String nextAddress = null;
				if (nextOrder != null && !nextOrder.getId().equals(service.orderHolder.getOrderId())) {
					final Place from = nextOrder.getFrom();
					if (from != null) {
						nextAddress = from.formatAddress(service);
					}
				}
				try {
					statusCallback.onStatusChanged(service.state);
					statusCallback.onCodeReceived(service.prepaidTime);
					statusCallback.onProgressChanged(service.adsCount);
					// activeFlag > 0 turns the count into a yes or no; e.g. pending 2, active 3,
					// count 1 gives (2, 3, true, address).
					statusCallback.onDetailsReceived(pending, active, activeFlag > 0, nextAddress);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void clearSelection() {
		sendSms("$GETADS");
	}

	@Override
	public void restoreState() {
		service.taximeter.stopTaximeter();
	}

	@Override
	public void removeMessageListener(RegionsCallback regionsCallback) {
		if (regionsCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister regions callback");
			try {
				service.regionsListeners.callbacks.unregister(regionsCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Registers into articlesListeners, then sends every stored article to the callback from a new
	 * thread.
	 */
	@Override
	public void addStateListener(final ArticlesCallback articlesCallback) {
		if (articlesCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register articles callback");
		try {
			service.articlesListeners.callbacks.unregister(articlesCallback);
		} finally {
			service.articlesListeners.callbacks.register(articlesCallback);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List articles = new ArrayList();
				for (ArticleRecord record : service.dataStore.articles.listAll()) {
					articles.add(new Article(record));
				}
				try {
					articlesCallback.onArticles(articles);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Rejects orderId manually. Like resetState it sends $RJCT and, while "cmd.rjct.response" is
	 * not a server feature, tears down the held order and deletes the record; an order that is not
	 * held only has its stored copy marked unsynchronized.
	 */
	@Override
	public void markOrderDone(int orderId) throws RemoteException {
		String exchange = "";
		synchronized (service.orderHolder) {
			if (service.exchangeOrder) {
				exchange = "EXCHANGEORDER";
			}
			Logger.debug("RJCT", "Отклоняем заказ [B]");
			// An order offered by the dispatcher is rejected through it instead
			if (!service.orderDispatcher.isOnTheRun() || !service.orderDispatcher.getOrder().getId().equals(orderId)) {
				if (service.lastLocation != null) {
					sendSms(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", exchange, orderId, service.lastLocation
							.getLongitude(), service.lastLocation.getLatitude()));
				} else {
					sendSms(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", exchange, orderId));
				}
				// getOrderId is null when nothing is held, so the comparison happens only when an
				// id is present.
				final Integer currentId = service.orderHolder.getOrderId();
				if (currentId != null && orderId == currentId.intValue()) {
					service.orderHolder.currentOrder.setSynchronized(Boolean.FALSE);
					service.dataStore.orders.save(service.orderHolder.currentOrder);
					if (!isNameTaken("cmd.rjct.response")) {
						service.orderHolder.clearOrder();
						service.orderHolder.stopTimer();
						service.activeOrderIndex = 1;
						service.orderHolder.currentPage = 1;
						service.orderHolder.saveStateToFile();
						service.taximeter.calculate(null);
					}
				} else {
					final Order order = service.dataStore.orders.findOrder(orderId);
					if (order != null) {
						order.setSynchronized(Boolean.FALSE);
						service.dataStore.orders.save(order);
					}
				}
				if (!isNameTaken("cmd.rjct.response")) {
					service.dataStore.orders.delete(orderId);
				}
				return;
			}
			service.orderDispatcher.rejectCurrent();
		}
	}

	/**
	 * Sends $ALERT with longitude and latitude, or the literal "$ALERT;0;0" when no location is
	 * known.
	 */
	@Override
	public void reconnect() {
		final Location location = service.lastLocation;
		if (location == null) {
			sendSms("$ALERT;0;0");
			return;
		}
		sendSms(String.format(Locale.ENGLISH, "$ALERT;%f;%f", location.getLongitude(), service.lastLocation.getLatitude()));
	}

	/**
	 * Acts under the lock on a held order with a known status and a stopped meter.
	 */
	@Override
	public void updateLocation() {
		synchronized (service.orderHolder) {
			if (service.hasOrder()) {
				Logger.debug("skat", "Клиент не выходит. Заказ: " + service.orderHolder.currentOrder.getId() + " status: " + service.currentOrderStatus);
				if (service.currentOrderStatus == null) {
					return;
				}
				if (service.taximeter.isRunning()) {
					Logger.debug("skat", "Таксометр уже запущен, игнорируем");
					return;
				}
				// Holds only for status 11; the order then goes to status 7, is saved, $ORDST
				// carries currentOrderStatus, and the meter starts with its second argument true.
				if (service.currentOrderStatus.intValue() != 4 && service.currentOrderStatus.intValue() != 10 && service.currentOrderStatus.intValue() == 11) {
					Logger.debug("skat", "Запускаем режим ожидания");
					service.orderHolder.currentOrder.setSynchronized(Boolean.FALSE);
					service.applyOrderStatus(7);
					service.orderHolder.currentOrder.setStatus(7);
					// The record is saved after the status is set to 7.
					service.dataStore.orders.saveRecord(service.orderHolder.currentOrder.entity);
					if (service.session != null) {
						sendSms(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderHolder.currentOrder.getId(), service.currentOrderStatus));
					}
					service.orderHolder.timerExpired = false;
					service.orderHolder.saveStateToFile();
					service.taximeter.start(service.orderHolder.currentOrder, true, true);
					service.updateOrder(service.orderHolder.currentOrder);
				}
			}
		}
	}

	@Override
	public void removeOrderListener(ChatCallback chatCallback) {
		if (chatCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister chat callback");
			try {
				service.chatListeners.callbacks.unregister(chatCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Single-pair form of reportLocation: posted to handler, sends GETDISTANCE with "s" and "e" as
	 * [latitude, longitude] of from and to, with no pref timeout; DistanceCallback then reports
	 * code 0 with "d" or code 1. A failed check or an exception sends code 1.
	 */
	@Override
	public void calculateRoute(final Location from, final Location to, final ResultReceiver resultReceiver) {
		if (resultReceiver == null) {
			return;
		}
		handler.post(() -> {
            if (isAuthorized() && isConnected() && service.session != null && from != null && to != null) {
                try {
                    final JSONObject arguments = new JSONObject();
                    arguments.put("s", new JSONArray().put(from.getLatitude()).put(from.getLongitude()));
                    arguments.put("e", new JSONArray().put(to.getLatitude()).put(to.getLongitude()));
                    service.sendCommand("GETDISTANCE", arguments, new DistanceCallback(this, resultReceiver));
                    return;
                } catch (JSONException | RuntimeException ex) {
                    Logger.warn("SkatServiceBinder", "GETDISTANCE failed: " + ex);
                    resultReceiver.send(1, null);
                    return;
                }
            }
            resultReceiver.send(1, null);
        });
	}

	@Override
	public void setLocationEnabled(boolean enabled) {
		service.clearNotifications();
		service.trackRecorder.setEnabled(enabled);
		// Both the track recording and the location updates follow the same flag.
		service.locationSource.setEnabled(enabled);
	}

	/**
	 * For the held order runs calculatePrice with no distance, sound on and the update sent, which
	 * completes it; any other id only pushes its stored copy with updateOrder(order, false).
	 */
	@Override
	public void setRegionId(int orderId) {
		final Order currentOrder = service.orderHolder.currentOrder;
		if (currentOrder != null && currentOrder.getId().intValue() == orderId) {
			calculatePrice(0.0, false, false);
			return;
		}
		final Order order = service.dataStore.orders.findOrder(orderId);
		if (order != null) {
			service.updateOrder(order, false);
		}
	}

	@Override
	public void removeRouteListener(RegionCarsCallback regionCarsCallback) {
		if (regionCarsCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister region cars callback");
			try {
				service.regionCarsListeners.callbacks.unregister(regionCarsCallback);
			} catch (Exception e) {
				// Ignored
			}
		}
	}

	/**
	 * Same unregister-then-register pattern, into ordersListeners.
	 */
	@Override
	public void addProfileListener(OrdersCallback ordersCallback) {
		if (ordersCallback == null) {
			return;
		}
		Logger.debug("SkatServiceBinder", "Register orders callback");
		try {
			service.ordersListeners.callbacks.unregister(ordersCallback);
		} finally {
			service.ordersListeners.callbacks.register(ordersCallback);
		}
	}

	@Override
	public void removeMapListener(LocationCallback locationCallback) {
		if (locationCallback != null) {
			Logger.debug("SkatServiceBinder", "Unregister extras callback");
			try {
				service.locationListeners.callbacks.unregister(locationCallback);
			} catch (Exception e) {
				// Ignoring
			}
		}
	}

	/**
	 * Starts the trip for the held order: plays the hello phrase when play_hello is "1", saves
	 * state, stops the free-wait timer, starts the meter and applies status 4. With a session,
	 * $ORDST carries the id, currentOrderStatus and, when known, longitude and latitude plus the
	 * track.
	 */
	@Override
	public void destroy() {
		synchronized (service.orderHolder) {
			if (service.hasOrder()) {
				if (service.prefs.getString("play_hello", "1").equals("1")) {
					service.messageSound.speak(Phrases.getHelloPhrase(service));
				}
				service.orderHolder.saveStateToFile();
				service.orderHolder.stopTimer();
				service.taximeter.start(service.orderHolder.currentOrder, false);
				service.applyOrderStatus(4, true);
				service.updateOrder(service.orderHolder.currentOrder);
				if (service.session != null) {
					if (service.lastLocation != null) {
						sendSms(String.format(Locale.ENGLISH, "$ORDST;%s;%s;%f;%f", service.orderHolder.currentOrder.getId(), service.currentOrderStatus, service
								.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
					} else {
						sendSms(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderHolder.currentOrder.getId(), service.currentOrderStatus));
					}
					if (service.lastLocation != null) {
						service.sendCurrentTrack();
					}
				}
			}
		}
	}

	/**
	 * Saves article.record, so article must be non-null.
	 */
	@Override
	public void setArticle(Article article) {
		service.dataStore.articles.save(article.record);
	}

	/**
	 * Sends $CMPLT;<id>;<articleId> for a held order unless it is direct with a negative id;
	 * noncash orders then stay held, others are reset and saved. Nothing happens without a held
	 * order.
	 */
	@Override
	public void selectArticle(int articleId) {
		synchronized (service.orderHolder) {
			if (service.hasOrder()) {
				final Order serviceOrder = service.orderHolder.currentOrder;
				if (!serviceOrder.isDirect() || serviceOrder.getId() >= 0) {
					sendSms(String.format(Locale.ENGLISH, "$CMPLT;%s;%d", serviceOrder.getId(), articleId));
					if (service.orderHolder.currentOrder.isNoncashPayment()) {
						return;
					}
					service.orderHolder.resetOrder();
					service.orderHolder.saveStateToFile();
					return;
				}
				Logger.debug("skat", "Заказ прямой, еще не имеет идентификатора, не отправляем CMPLT");
				return;
			}
		}
	}

	@Override
	public void shutdown() {
		service.shutdown();
	}

	@Override
	public void selectGroup(int groupId) {
		service.sendSessionInit(groupId);
	}
}

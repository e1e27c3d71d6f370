/*
 * Keeps completion records for orders whose completion the server has not yet received, and writes
 * them to a private file in the service's storage, one UTF-8 line per order. Each record is held
 * in a map keyed by its queue id. The constructor loads the file. addOrder and removeOrder change
 * the map and then rewrite the whole file. sendPendingOrders sends every valid record to the
 * server with a "$CMPLT;" prefix, but a record leaves the map only through removeOrder.
 */
package su.zenlebex.client.service;

import android.content.Context;
import android.text.TextUtils;

import app.support.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CompletedOrderStore {
    /**
     * Static and package-visible. The same name is used both for reading through openFileInput and
     * for writing through openFileOutput.
     */
    static String fileName = "completeorders"; // Имя файла со списком неотправленных заказов

    /**
     * Maps the queue id string to the full record line. HashMap order is not defined, so the file
     * and the send loop do not follow insertion order.
     */
    private HashMap orders; // Список неотправленных заказов
    private SkatService service;

    public CompletedOrderStore(SkatService svc) {
        service = svc;
        orders = new HashMap();
        // Records are loaded in the constructor so that containsOrder answers from saved state as
        // soon as the store exists.
        loadOrders();
    }

    /**
     * Проверим строку команды $CMPLT
     */
    private boolean isValidLine(String line) {
        if (line == null) return false;
        // A record built by addOrder has seven fields, so "15;250.50;4;2;3;1;T9" splits into 7
        // tokens. String.split drops trailing empty fields, so a record whose last field is empty
        // gives only 6 tokens and is rejected.
        String[] tokens = line.split(";");
        if (tokens.length < 7) return false;
        // The key must be digits only, so a negative id such as "-3" fails here.
        if (!TextUtils.isDigitsOnly(tokens[0])) return false; // ключ очереди

        return true;
    }

    /**
     * Загрузить список неотправленных заказов
     */
    private void loadOrders() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(service.openFileInput(fileName), "UTF-8"));   // Кодируем в UTF-8

            String line = null;
            // Lines are stored without validation, keyed by their first field, and isValidLine
            // filters them later when sending. If a key repeats in the file, the later line
            // replaces the earlier one.
            while (null != (line = reader.readLine())) {
                Logger.debug("skat", "Complite orders read line: " + line);
                String[] tokens = line.split(";");
                orders.put(tokens[0], line);
            }
        } catch (FileNotFoundException e) {
            // Пусть список будет пустым.
            Logger.error("skat", "Нет сохраненных завершенных заказов");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("skat", "Ошибка при загрузке завершенных заказов");
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("skat", "Ошибка при закрытии файла завершенных заказов");
            }
        }
    }

    /**
     * Сохранить список неотправленных заказов
     */
    private void saveOrders() {
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // MODE_PRIVATE truncates the existing file, so every save writes the full current map
            // rather than appending to it.
            outputStream = service.openFileOutput(fileName, Context.MODE_PRIVATE);
            bufferedOutputStream = new BufferedOutputStream(outputStream);

            Iterator it = orders.keySet().iterator();
            while (it.hasNext()) {
                String order_terminal_id = (String) it.next();
                Logger.debug("skat", "complite orders write line " + (String) orders.get(order_terminal_id));
                bufferedOutputStream.write(String.format("%s\n", orders.get(order_terminal_id)).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // Failures are only printed, and the caller gets no signal that the file may hold
            // fewer lines than the map.
            e.printStackTrace();
        } finally {
            try {
                // The buffer is flushed first so that all bytes reach the file stream.
                // force(false) then asks for the file contents, not its metadata, to reach
                // storage, and only after that is the stream closed.
                if (bufferedOutputStream != null) bufferedOutputStream.flush();
                if (outputStream != null) outputStream.getChannel().force(false);
                if (bufferedOutputStream != null) bufferedOutputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    public void addOrder (     // Добавить заказ в список завершаемых на сервере
                               String queueId, BigDecimal cost, Integer status,
                               Integer stop_point, Integer wait_min,
                               Integer wait_trip, String order_terminal_id) {

        Logger.debug ("skat","Принимаем заказ в обработку по завершению "+queueId);
        // Integer.valueOf throws NumberFormatException on a non-numeric id before anything is
        // stored.
        int queue = Integer.valueOf(queueId);

        // A negative queue id means the order is not registered, so nothing is stored.
        if (queue < 0) {
            Logger.debug("skat","Заказ еще не зарегистрирован, завершение на сервере невозможно");
            return;

        }

        // Calling again with the same queueId replaces the earlier record. toPlainString avoids
        // exponent form, so a cost of 1E+2 is written as "100". A null Integer is written as
        // "null", and a null cost throws.
        orders.put(queueId, String.format (Locale.ENGLISH, "%s;%s;%d;%d;%d;%d;%s",
                queueId, cost.toPlainString(), status, stop_point, wait_min, wait_trip, order_terminal_id));
        saveOrders();
    }

    public void removeOrder (String id) {  // Удалить заказ из списка завешаемых на сервере
        Logger.debug("skat","Убираем заказ из обработки по завершению "+id);
        // The file is rewritten only when something was actually removed.
        if (orders.containsKey(id)) {
            orders.remove(id);
            saveOrders();
        }
    }

    public void logPayment(String id) {
        Logger.debug("skat", "Заказ оплачен " + id);
    }

    public boolean containsOrder (String id) {
        return orders.containsKey(id);
    }

    public void sendPendingOrders() {
        // Отправляем на сервер все завершения заказа
        Logger.debug("skat","Отправляем все недоставленные сообщения о завершении заказа");
        // Records stay in the map after sending. Invalid records are logged and kept.
        for (Object o : orders.values()) {
            String order = (String) o;
            if(isValidLine(order))
                service.sendToServer("$CMPLT;" + order);
            else Logger.warn("SKAT", "Invalid complete command");
        }
    }
}

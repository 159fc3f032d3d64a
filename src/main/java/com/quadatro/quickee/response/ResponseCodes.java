/*
 * Holds the numeric response codes as constants and serves per-tenant messages for them from one
 * cache namespace filled from the ResponseCode table. After construction, refresh empties that
 * namespace and reloads every stored row for all tenants. importCodes parses "code=message" text,
 * then either replaces the tenant's rows or merges into them, and calls refresh so the cache
 * follows the table. message and status read only the cache, so a message changed in the table
 * shows up only after the next refresh.
 */
package com.quadatro.quickee.response;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.model.ResponseCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the numeric response codes and a cache of their per-tenant messages, loaded
 * from the ResponseCode table. Methods run without a container-managed transaction, except
 * importCodes, which deletes and persists.
 */
@Singleton
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
public class ResponseCodes {

    /**
     * Codes are grouped in ranges: 0 and 10 for success, 1xx for input checks, 2xx for accounts
     * and sessions, 3xx for transactions and records, 9xx for system faults.
     */
    public static final int REQUEST_SUCCESSFUL = 0;
    public static final int PARTIAL_SUCCESS = 10;

    public static final int INVALID_PHONE_NUMBER = 100;
    public static final int INVALID_EMAIL = 101;
    public static final int BAD_INPUT_PARAM = 102;

    public static final int INVALID_ACCOUNT = 200;
    public static final int ACCOUNT_ALREADY_EXISTS = 201;
    public static final int ACCOUNT_DOES_NOT_EXIST = 202;
    public static final int ACCESS_DENIED = 203;
    public static final int PASSWORD_MISMATCH = 204;
    public static final int INVALID_CREDENTIALS = 205;
    public static final int WALLET_NOT_FOUND = 206;
    public static final int ACCOUNT_DISABLED = 207;
    public static final int EMAIL_ALREADY_EXISTS = 208;
    public static final int ACCOUNT_AUTHENTICATION_ERROR = 209;
    public static final int ACCOUNT_UPDATE_FAILED = 210;
    public static final int USER_NOT_LOGGED_IN = 211;
    public static final int USER_UNAUTHORIZED = 212;

    public static final int INVALID_SESSION = 220;
    public static final int SESSION_ALREADY_EXISTS = 221;

    public static final int TRANSACTION_ALREADY_EXISTS_SUCCESS = 300;
    public static final int TRANSACTION_ALREADY_EXISTS_FAILED = 301;
    public static final int TRANSACTION_FAILED = 302;
    public static final int INACTIVE_PIN = 303;
    public static final int INVALID_PIN = 304;
    public static final int EXPIRED_PIN = 305;
    public static final int LOST_OR_STOLEN_PIN = 306;
    public static final int ALREADY_USED_PIN = 307;
    public static final int VOUCHER_INFO_UNAVAILABLE = 308;
    public static final int INSUFFICIENT_FUNDS = 309;
    public static final int NO_RECORD = 310;
    public static final int INVALID_PAYMENT_PARTNER = 311;
    public static final int INVALID_PROVIDER = 312;
    public static final int RECORD_ALREADY_EXISTS = 313;
    public static final int TRANSACTION_RECORD_EXPIRED = 314;
    public static final int RESOURCE_NOT_FOUND = 315;
    public static final int ERROR_READING_RESOURCE = 316;
    public static final int CONSTRAINT_VIOLATION = 317;
    public static final int INVALID_AMOUNT = 318;

    public static final int REQUESTER_AUTH_ERROR = 901;
    public static final int SERVER_AUTH_ERROR = 902;
    public static final int INTERNAL_SYSTEM_ERROR = 903;
    public static final int SERVICE_ERROR = 905;
    public static final int DATABASE_ERROR = 906;

    private static final Logger L = LoggerFactory.getLogger(ResponseCodes.class);

    /**
     * Namespace for every cached message; refresh clears all of it, across all tenants, before
     * reloading.
     */
    private static final String RESPONSE_CODES_NAMESPACE = "RESPONSE_CODES_NAMESPACE";

    @Inject
    Cache cache;

    @PersistenceContext
    private EntityManager em;

    @PostConstruct
    private void init() {

        // Loads the cache once at startup so lookups have messages before any import runs.
        refresh();
    }

    /**
     * REQUIRED overrides the class-level NOT_SUPPORTED, so the delete, the persists and the
     * message changes on loaded entities run in one transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void importCodes(String data, String tenant, boolean clearExisting) {

        // Counts every line read, blank and '#' lines included, so the logged line number matches
        // the line's position in the data.
        int count = 0;
        // Needs at least one character on each side of '='. A line that fails is logged and skipped,
        // and processing goes on.
        Pattern linePattern = Pattern.compile(".+=.+");

        Scanner scanner = new Scanner(data);

        // Keeps first-seen order; a repeated key keeps its first position but takes the later
        // message, so "5=a" then "5=b" stores "b".
        Map<String, String> rawMap = new LinkedHashMap<>();

        while (scanner.hasNext()) {
            count++;

            String lineData = scanner.nextLine().trim();

            // Blank lines and lines starting with '#' are skipped without being checked by the
            // pattern.
            if (lineData.isEmpty() || lineData.startsWith("#")) {
                continue;
            }

            Matcher matcher = linePattern.matcher(lineData);

            if (!matcher.matches()) {
                L.error("Config file not properly formatted! Error encountered on line " + count);
                L.error("Erroneous line: " + lineData);
                continue;
            }

            // All after the first '=' becomes the message, so "5=a=b" gives "a=b".
            String[] kvPair = lineData.split("=", 2);

            // Both sides are trimmed, so " 5 = Done " becomes key "5" and message "Done".
            rawMap.put(kvPair[0].trim(), kvPair[1].trim());
        }

        Map<Integer, ResponseCode> codeMap = new LinkedHashMap<>();

        for (String key : rawMap.keySet()) {

            ResponseCode responseCode = new ResponseCode();

            // A key that is not an integer, such as "abc=x", throws NumberFormatException here,
            // which ends the import before anything is deleted or persisted.
            int code = Integer.parseInt(key);
            responseCode.setCode(code);
            responseCode.setMessage(rawMap.get(key));
            responseCode.setTenant(tenant);

            // Keyed by the parsed int, so "5=a" and "05=b" collapse into one entry for code 5 with
            // message "b".
            codeMap.put(code, responseCode);
        }

        // Replace mode: a bulk JPQL delete removes all of the tenant's rows, then each parsed code
        // is persisted as a new row.
        if (clearExisting) {

            Query deleteQuery = em.createQuery("DELETE FROM ResponseCode r WHERE r.tenant = :tenant");
            deleteQuery.setParameter("tenant", tenant);

            int deletedRecordsCount = deleteQuery.executeUpdate();

            L.info("Cleared " + deletedRecordsCount + " response codes!");

            L.info("Persisting " + codeMap.size() + " fresh response codes!");

            for (ResponseCode responseCode : codeMap.values()) {
                em.persist(responseCode);
            }
        } else {

            // Merge mode: loads the tenant's stored rows so their messages can be changed in
            // place.
            TypedQuery<ResponseCode> respQuery = em.createNamedQuery("ResponseCode.findByTenant", ResponseCode.class);
            respQuery.setParameter("tenant", tenant);

            List<ResponseCode> results = respQuery.getResultList();

            L.info("Updating " + results.size() + " response codes!");

            // Each stored code for the tenant takes the message from the imported data; codes
            // missing from the import keep their current messages.
            for (ResponseCode responseCode : results) {

                if (!codeMap.containsKey(responseCode.getCode())) {
                    continue;
                }

                responseCode.setMessage(codeMap.get(responseCode.getCode()).getMessage());
            }

            List<ResponseCode> filterate = new ArrayList<>(codeMap.values());

            // Drops every parsed entry equal to a loaded row under ResponseCode.equals; what is
            // left is persisted as new, so what counts as already stored depends on how that
            // method compares.
            filterate.removeAll(results);

            L.info("Persisting " + filterate.size() + " new response codes!");

            for (ResponseCode entity : filterate) {

                em.persist(entity);
            }

        }

        int total = codeMap.size();

        // Called directly on this instance, so the reload runs inside this method's transaction
        // and reads the table through the same entity manager after the writes.
        refresh();

        // Singular form for a total of 0 or 1, so 0 logs "0 response code" and 3 logs "3 response
        // codes".
        L.info(total + " response code" + (total <= 1 ? "" : "s") + " imported successfully!");
    }

    /**
     * Clears the namespace and caches each row's message keyed by its code as a decimal string,
     * under its tenant. Exceptions are logged and not rethrown; if the query fails after the
     * clear, the namespace stays empty until the next refresh.
     */
    public void refresh() {

        try {
            cache.clearAllInstancesOfNamespace(RESPONSE_CODES_NAMESPACE);

            TypedQuery<ResponseCode> query = em.createNamedQuery("ResponseCode.findAll", ResponseCode.class);

            List<ResponseCode> responseCodes = query.getResultList();

            for (ResponseCode responseCode : responseCodes) {

                cache.put(responseCode.getCode().toString(), responseCode.getMessage(),
                        responseCode.getTenant(), RESPONSE_CODES_NAMESPACE);
            }
        } catch (NoResultException nre) {

            L.warn("NO RESPONSE CODE FOUND IN DATABASE!");

        } catch (Exception exc) {

            L.error("UNABLE TO READ RESPONSE CODES FROM DATABASE!", exc);
        }
    }

    public String message(int code) {

        // Looks up the message under the tenant named "DEFAULT_TENANT".
        return message(code, "DEFAULT_TENANT");

    }

    /**
     * Returns the message cached for this code and tenant; when the cache throws NoResultException
     * it logs a warning and returns "Response". Other exceptions reach the caller.
     */
    public String message(int code, String tenant) {

        try {
            return cache.get(Integer.toString(code), tenant, RESPONSE_CODES_NAMESPACE, String.class);
        } catch (NoResultException ex) {
            L.warn("No default message found foor response code: " + code);
            return "Response";
        }
    }

    public ResponseStatus status(int code) {

        // Pairs the code with its default-tenant message from the cache.
        return new ResponseStatus(code, message(code));
    }

    public ResponseStatus status(int code, String message) {

        // Uses the caller's message as given, with no cache lookup.
        return new ResponseStatus(code, message);
    }
}

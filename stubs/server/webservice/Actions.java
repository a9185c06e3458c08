// Stands in for the app's web service: the actions posted to /api, each computed from the store.
package webservice;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches each posted action name to a method that reads form fields through Request, reads and
 * changes the shared Store, and returns maps and lists from Json for the success body. Any
 * rejected input throws Fail, whose message becomes the fail body. The package-private chatPage,
 * documentLines and places build answers for other routes from the same Store.
 */
final class Actions {
    /**
     * Members of these groups see, and may approve, reservations whose owner has the same groupId
     * as themselves (see listed and reservationApprove).
     */
    static final Set<String> APPROVER_GROUPS = Set.of("ADMIN", "TOUR_ADMIN", "TOUR_VOUCHER_MANAGER",
            "AGENCY_ADMIN", "AGENCY_VOUCHER_MANAGER", "ACCOUNT_MANAGER", "SITE_ADMIN", "TRAVEL_MANAGER");
    /**
     * A booking made by a user in one of these groups starts as "pending" and needs an approver;
     * any other group's booking starts as "approved".
     */
    static final Set<String> AGENT_GROUPS = Set.of("AGENCY_AGENT", "TOUR_AGENT");
    /**
     * Chat timestamps keep minutes only, with no seconds and no zone.
     */
    static final DateTimeFormatter CHAT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Page n covers list indexes (n-1)*10 up to n*10-1, so page 2 shows items 10 to 19.
     */
    private static final int PAGE_SIZE = 10;

    /** A failed action; its message goes back in the fail envelope. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    /** The form fields of one request and the base URL (from its Host header) for links. */
    static final class Request {
        final Map<String, String> params;
        final String base;

        Request(Map<String, String> params, String base) {
            this.params = params;
            this.base = base;
        }

        /**
         * A missing field fails, but a present blank one comes back as "", so callers that need a
         * value check isEmpty themselves.
         */
        String need(String name) {
            String value = params.get(name);
            if (value == null) {
                throw new Fail("Missing field: " + name);
            }
            return value.trim();
        }

        /**
         * An absent field reads as "", so callers cannot tell absent from blank.
         */
        String opt(String name) {
            return params.getOrDefault(name, "").trim();
        }

        /** An integer field, or the fallback when it is absent or blank. */
        int number(String name, int fallback) {
            // opt trims first, so " 12 " gives 12 and "  " gives the fallback.
            String value = opt(name);
            if (value.isEmpty()) {
                return fallback;
            }
            // Text that is not a number, or lies outside the int range, fails with the raw value
            // in the message, such as "Invalid page: x".
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Fail("Invalid " + name + ": " + value);
            }
        }
    }

    private final Store store;
    /**
     * Shared by login tokens and password reset codes.
     */
    private final SecureRandom random = new SecureRandom();

    Actions(Store store) {
        this.store = store;
    }

    /** Answers one action: the value placed under the camelCase action name in the success body. */
    Object handle(String action, Request req) {
        // veh-avail-rate is two actions in one: without tmpCarId it runs a new search, with one it
        // reprices that stored quote under another plan.
        return switch (action) {
            case "validate-app-settings" -> validateAppSettings();
            case "sync-data" -> syncData(req);
            case "countries" -> countries(req);
            case "login" -> login(req);
            case "register" -> register(req);
            case "validate-email" -> validateEmail(req);
            case "forgot-password" -> forgotPassword(req);
            case "change-password" -> changePassword(req);
            case "update-profile" -> updateProfile(req);
            case "offers" -> offers(req);
            case "chat-messages" -> chatMessages(req);
            case "chat-message-send" -> chatMessageSend(req);
            case "chat-message-sync" -> chatMessageSync(req);
            case "reservation-list" -> reservationList(req);
            case "reservation-detail" -> detail(reservation(req), req.base);
            case "reservation-cancel" -> reservationCancel(req);
            case "reservation-approve" -> reservationApprove(req);
            case "reservation-notify" -> reservationNotify(req);
            case "reservation-remove" -> reservationRemove(req);
            case "reservation-email" -> reservationEmail(req);
            case "reservation-add" -> reservationAdd(req);
            case "reservation-search" -> reservationSearch(req);
            case "location-detail" -> locationDetail(req);
            case "search-form-data" -> searchFormData(req);
            case "veh-associative-rental-plans" -> associativePlans(req);
            case "veh-avail-rate" -> req.opt("tmpCarId").isEmpty() ? search(req) : requote(req);
            case "veh-res" -> vehRes(req);
            default -> throw new Fail("Unknown action: " + action);
        };
    }

    // App start

    private Object validateAppSettings() {
        // Settings are passed through as stored; a setting absent from the map goes out as a null
        // value.
        Map<String, String> s = store.settings;
        return Json.obj("updateAvailable", s.get("updateAvailable"), "updateAvailableTitle", s.get("updateAvailableTitle"),
                "updateAvailableMessage", s.get("updateAvailableMessage"), "forceToUpdate", s.get("forceToUpdate"));
    }

    private Object syncData(Request req) {
        // Devices are keyed by devId, so syncing again from the same device replaces its earlier
        // record, including the user tied to it.
        Store.Device device = new Store.Device();
        device.devId = req.need("devId");
        device.fcmToken = req.need("fcmToken");
        device.manufacturer = req.need("manufacturer");
        device.model = req.need("model");
        // All five fields must be present; the login token is turned into a user id through the
        // token map that login and register fill.
        device.userId = store.tokens.get(req.need("loginToken"));
        store.devices.put(device.devId, device);
        List<Object> countries = Json.list();
        for (Store.Country c : store.countries) {
            countries.add(Json.obj("id", c.id(), "code", c.code(), "name", c.name(), "phoneCode", c.phoneCode()));
        }
        List<Object> providers = Json.list();
        for (Store.Provider p : store.providers) {
            providers.add(Json.obj("id", p.id(), "code", p.code(), "name", p.name(), "logo", providerLogo(p, req.base)));
        }
        return Json.obj("countries", countries, "providers", providers);
    }

    private Object countries(Request req) {
        // providerCode and userId must be present, but their values do not narrow the list.
        req.need("providerCode");
        req.need("userId");
        // Only the exact value "latinAmerica" filters; any other or blank filter lists every
        // country.
        boolean latinAmerica = req.opt("filter").equals("latinAmerica");
        List<Object> list = Json.list();
        for (Store.Country c : store.countries) {
            if (!latinAmerica || c.latinAmerica()) {
                list.add(Json.obj("name", c.name(), "code", c.code()));
            }
        }
        return list;
    }

    // Accounts

    private Object login(Request req) {
        req.need("providerCode");
        Store.User u = store.userByLogin(req.need("username"));
        // An unknown login and a wrong password give the same message; the password is compared
        // exactly, after trimming.
        if (u == null || !u.password.equals(req.need("password"))) {
            throw new Fail("Invalid username or password");
        }
        // Every login issues a new token, so a user can hold several at once.
        return Json.obj("me", me(u), "loginToken", newToken(u), "message", "Welcome back, " + u.firstName);
    }

    private Object register(Request req) {
        Store.Provider provider = provider(req);
        String username = req.need("username");
        String password = req.need("password");
        String firstName = req.need("firstName");
        String lastName = req.need("lastName");
        // With no email given, a username containing "@" doubles as the email: username "a@b" and
        // blank email give email "a@b".
        String email = req.opt("email").isEmpty() && username.contains("@") ? username : req.opt("email");
        // need returns "" for blank fields, so this is where blank required values are caught.
        if (username.isEmpty() || password.isEmpty() || firstName.isEmpty() || lastName.isEmpty()) {
            throw new Fail("Username, password, first name and last name are required");
        }
        if (store.userByLogin(username) != null) {
            throw new Fail("Username already used");
        }
        // The email is checked through the same login look-up as usernames, so an email may not
        // clash with either.
        if (!email.isEmpty() && store.userByLogin(email) != null) {
            throw new Fail("Email already used");
        }
        Store.User u = new Store.User();
        // The new id is one above the highest existing key, or 1 for an empty store; with keys 1,
        // 2 and 5 it is 6.
        u.id = store.users.isEmpty() ? 1 : store.users.lastKey() + 1;
        u.providerCode = provider.code();
        u.username = username;
        u.password = password;
        u.email = email;
        u.firstName = firstName;
        u.lastName = lastName;
        // New accounts join group "CUSTOMER", which is in neither APPROVER_GROUPS nor
        // AGENT_GROUPS, so they cannot approve and their bookings start approved.
        u.group = "CUSTOMER";
        u.groupId = "0";
        u.agency = "";
        u.phone = req.opt("phone");
        u.countryCode = req.opt("countryCode");
        Store.Country country = store.country(u.countryCode);
        // A blank phoneCode is taken from the chosen country when that country is known; otherwise
        // the sent value, possibly "", is kept.
        u.phoneCode = req.opt("phoneCode").isEmpty() && country != null ? country.phoneCode() : req.opt("phoneCode");
        u.language = req.opt("language").isEmpty() ? "English" : req.opt("language");
        store.users.put(u.id, u);
        return Json.obj("me", me(u), "loginToken", newToken(u), "message", "Welcome, " + u.firstName + "! Your account is ready.");
    }

    private Object validateEmail(Request req) {
        String email = req.need("email");
        // Only the presence of "@" is checked here.
        if (email.isEmpty() || !email.contains("@")) {
            throw new Fail("Please enter a valid email address");
        }
        if (store.userByLogin(email) != null) {
            throw new Fail("Email already used");
        }
        return Json.obj("message", "Email is available");
    }

    private Object forgotPassword(Request req) {
        Store.Provider provider = provider(req);
        String email = req.need("email");
        String lastName = req.need("lastName");
        // Both email and last name match ignoring case; the first matching user gets the mail and
        // the loop stops, and a blank email never matches.
        for (Store.User u : store.users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email) && u.lastName.equalsIgnoreCase(lastName)) {
                String code = String.format("%06d", random.nextInt(1_000_000));
                store.mail(u.email, provider.name() + ": reset your password",
                        "Hello " + u.firstName + ",\nuse the code " + code + " to choose a new password for "
                                + u.username + ".\nIf you did not ask for this, ignore this mail.");
                return Json.obj("message", "We sent you an email to reset your password");
            }
        }
        throw new Fail("No account matches that email and last name");
    }

    private Object changePassword(Request req) {
        req.need("providerCode");
        Store.User u = user(req);
        String password = req.need("password");
        // A blank new password is refused; any other value replaces the old one at once.
        if (password.isEmpty()) {
            throw new Fail("Password must not be empty");
        }
        u.password = password;
        return Json.obj("message", "Password changed");
    }

    private Object updateProfile(Request req) {
        req.need("providerCode");
        Store.User u = user(req);
        String firstName = req.need("firstName");
        String lastName = req.need("lastName");
        // language and countryCode must be present, but blank values leave the stored ones
        // unchanged.
        String language = req.need("language");
        String countryCode = req.need("countryCode");
        if (firstName.isEmpty() || lastName.isEmpty()) {
            throw new Fail("First name and last name are required");
        }
        // A nonblank country must be known to the store, and it is saved in upper case.
        if (!countryCode.isEmpty() && store.country(countryCode) == null) {
            throw new Fail("Unknown country: " + countryCode);
        }
        u.firstName = firstName;
        u.lastName = lastName;
        if (!language.isEmpty()) {
            u.language = language;
        }
        if (!countryCode.isEmpty()) {
            u.countryCode = countryCode.toUpperCase();
        }
        return Json.obj("me", me(u), "message", "Profile updated");
    }

    /**
     * The app's profile block; the numeric id goes out as a string.
     */
    private Map<String, Object> me(Store.User u) {
        return Json.obj("userId", String.valueOf(u.id), "userGroup", u.group, "userGroupId", u.groupId,
                "providerCode", u.providerCode, "username", u.username, "firstName", u.firstName,
                "lastName", u.lastName, "email", u.email, "phone", u.phone, "phoneCode", u.phoneCode,
                "countryCode", u.countryCode, "language", u.language);
    }

    /**
     * 16 random bytes give a 32-character lowercase hex token, mapped to the user's id for later
     * look-ups such as syncData.
     */
    private String newToken(Store.User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        store.tokens.put(token, u.id);
        return token;
    }

    // Offers and chat

    private Object offers(Request req) {
        Store.Provider provider = provider(req);
        req.need("userId");
        List<String> urls = new ArrayList<>();
        // A provider with no offers gives an empty list and so an empty images string; two names
        // give "base/img/a.png|base/img/b.png".
        for (String name : store.offers.getOrDefault(provider.code(), List.of())) {
            urls.add(image(name, req.base));
        }
        return Json.obj("images", String.join("|", urls));
    }

    private Object chatMessages(Request req) {
        List<Store.ChatMessage> thread = thread(req.need("providerCode"), req.need("userId"));
        // Newest first by chatId, so page 1 holds the ten latest messages.
        thread.sort(Comparator.comparingInt((Store.ChatMessage m) -> m.chatId).reversed());
        int page = Math.max(1, req.number("page", 1));
        List<Object> messages = Json.list();
        // A page past the end leaves the loop empty; a page below 1 was raised to 1 above.
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(thread.size(), page * PAGE_SIZE); i++) {
            messages.add(message(thread.get(i)));
        }
        // With 25 messages, page 3 holds indexes 20 to 24 and 30 >= 25 gives "YES"; an empty
        // thread gives "YES" on page 1.
        return Json.obj("messages", messages, "lastPage", page * PAGE_SIZE >= thread.size() ? "YES" : "NO");
    }

    private Object chatMessageSend(Request req) {
        String providerCode = req.need("providerCode");
        String userId = req.need("userId");
        // maxChatId must be sent, but a blank value counts as 0, which returns the whole thread.
        req.need("maxChatId");
        int maxChatId = req.number("maxChatId", 0);
        String text = req.need("message");
        if (text.isEmpty()) {
            throw new Fail("Message must not be empty");
        }
        // The message is stored before newer runs, so the reply includes it along with anything
        // else above maxChatId.
        addChat(providerCode, userId, "USER", text);
        return newer(providerCode, userId, maxChatId);
    }

    private Object chatMessageSync(Request req) {
        String providerCode = req.need("providerCode");
        String userId = req.need("userId");
        req.need("maxChatId");
        return newer(providerCode, userId, req.number("maxChatId", 0));
    }

    /**
     * The counter is read, then raised, so each stored message gets a fresh id in the order it was
     * added.
     */
    void addChat(String providerCode, String userId, String messageBy, String text) {
        Store.ChatMessage m = new Store.ChatMessage();
        m.chatId = store.nextChatId++;
        m.providerCode = providerCode;
        m.userId = userId;
        m.messageBy = messageBy;
        m.datetime = LocalDateTime.now().format(CHAT_TIME);
        m.message = text;
        store.chat.add(m);
    }

    /**
     * Keeps store.chat order, unlike chatMessages, which sorts newest first.
     */
    private List<Object> newer(String providerCode, String userId, int maxChatId) {
        List<Object> list = Json.list();
        for (Store.ChatMessage m : thread(providerCode, userId)) {
            if (m.chatId > maxChatId) {
                list.add(message(m));
            }
        }
        return list;
    }

    /**
     * Both codes must match exactly; userId is compared as the text the app sent.
     */
    private List<Store.ChatMessage> thread(String providerCode, String userId) {
        List<Store.ChatMessage> list = new ArrayList<>();
        for (Store.ChatMessage m : store.chat) {
            if (m.providerCode.equals(providerCode) && m.userId.equals(userId)) {
                list.add(m);
            }
        }
        return list;
    }

    private static Map<String, Object> message(Store.ChatMessage m) {
        return Json.obj("chatId", m.chatId, "message", m.message, "messageBy", m.messageBy, "datetime", m.datetime);
    }

    /** The chat web page of a provider: its latest messages, oldest first; null for an unknown provider. */
    String chatPage(String providerCode) {
        // A null code is looked up as "" instead of passing null to the store.
        Store.Provider provider = store.provider(providerCode == null ? "" : providerCode);
        if (provider == null) {
            return null;
        }
        List<Store.ChatMessage> messages = new ArrayList<>();
        for (Store.ChatMessage m : store.chat) {
            if (m.providerCode.equals(provider.code())) {
                messages.add(m);
            }
        }
        // Keeps the last 20 messages of the provider across all its users; with 35 stored it keeps
        // indexes 15 to 34.
        messages = messages.subList(Math.max(0, messages.size() - 20), messages.size());
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + html(provider.name()) + " chat</title>"
                + "<style>body{font-family:sans-serif;margin:12px}.USER{text-align:right}"
                + ".m{margin:6px 0;padding:6px;border-radius:6px;background:#eef}.USER .m{background:#efe}"
                + "small{color:#666}</style></head><body>\n<h2>" + html(provider.name()) + " chat</h2>\n");
        if (messages.isEmpty()) {
            html.append("<p>No messages yet.</p>\n");
        }
        for (Store.ChatMessage m : messages) {
            // messageBy doubles as the CSS class, so "USER" rows align right with their own
            // colour.
            html.append("<div class=\"").append(html(m.messageBy)).append("\"><div class=\"m\">")
                    .append(html(m.message)).append("</div><small>").append(html(m.messageBy)).append(", ")
                    .append(html(m.datetime)).append("</small></div>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again;
     * single quotes are left, as the page quotes attributes with double quotes.
     */
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Reservations

    private Object reservationList(Request req) {
        req.need("providerCode");
        Store.User u = user(req);
        int page = Math.max(1, req.number("page", 1));
        List<Store.Reservation> listed = new ArrayList<>();
        // store.reservations is a sorted map, so it iterates by ascending id; inserting each match
        // at the front lists the newest first.
        for (Store.Reservation r : store.reservations.values()) {
            if (listed(u, r)) {
                listed.add(0, r);
            }
        }
        List<Object> rows = Json.list();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(listed.size(), page * PAGE_SIZE); i++) {
            Map<String, Object> d = detail(listed.get(i), req.base);
            Map<String, Object> row = Json.obj();
            // A row is a subset of the detail map, so list rows and detail agree on each value.
            for (String key : List.of("reservationId", "supplier", "image", "reservationNumber", "voucherNumber",
                    "firstName", "lastName", "carClassCode", "pickupLocation", "pickupDate", "pickupTime",
                    "returnLocation", "returnDate", "returnTime", "status", "providerId", "notify")) {
                row.put(key, d.get(key));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * A user's own removal hides a reservation before any other rule; then ownership or an
     * explicit add shows it; otherwise an approver sees it when the owner exists and shares their
     * groupId.
     */
    private boolean listed(Store.User u, Store.Reservation r) {
        if (u.removed.contains(r.id)) {
            return false;
        }
        if (r.ownerId == u.id || u.added.contains(r.id)) {
            return true;
        }
        Store.User owner = store.users.get(r.ownerId);
        return APPROVER_GROUPS.contains(u.group) && owner != null && owner.groupId.equals(u.groupId);
    }

    private Object reservationCancel(Request req) {
        Store.Reservation r = reservation(req);
        // The status is compared ignoring case, so "Cancelled" also counts as already cancelled.
        if (r.status.equalsIgnoreCase("cancelled")) {
            throw new Fail("Reservation " + number(r) + " is already cancelled");
        }
        r.status = "cancelled";
        return Json.obj("message", "Reservation " + number(r) + " cancelled");
    }

    private Object reservationApprove(Request req) {
        Store.User u = user(req);
        Store.Reservation r = reservation(req);
        Store.User owner = store.users.get(r.ownerId);
        // The same rule as listed's approver case, but a reservation the user only added does not
        // qualify.
        if (!APPROVER_GROUPS.contains(u.group) || owner == null || !owner.groupId.equals(u.groupId)) {
            throw new Fail("You are not allowed to approve this reservation");
        }
        if (!r.status.equalsIgnoreCase("pending")) {
            throw new Fail("Only a pending reservation can be approved");
        }
        r.status = "approved";
        return Json.obj("message", "Reservation " + number(r) + " approved");
    }

    private Object reservationNotify(Request req) {
        Store.Reservation r = reservation(req);
        // The flag is set before the mail goes out and is reported as "notify" in details and list
        // rows.
        r.notify = "yes";
        Store.User owner = store.users.get(r.ownerId);
        store.mail(owner.email, "Reservation " + number(r) + ": " + r.status,
                "Hello " + r.firstName + ",\nyour reservation " + number(r) + " is " + r.status + ".\nPick-up: "
                        + r.quote.pickupDate + " " + r.quote.pickupTime + ", " + store.branch(r.quote.pickupBranch).name());
        return Json.obj("message", "Notification sent for reservation " + number(r));
    }

    private Object reservationRemove(Request req) {
        Store.User u = user(req);
        Store.Reservation r = reservation(req);
        if (!listed(u, r)) {
            throw new Fail("Reservation not found");
        }
        u.added.remove(r.id);
        u.removed.add(r.id);
        return Json.obj("message", "Reservation " + number(r) + " removed from your list");
    }

    private Object reservationEmail(Request req) {
        Store.Reservation r = reservation(req);
        Store.User u = store.user(req.need("userId"));
        // The mail goes to the requesting user when that id is known, else to the reservation's
        // owner.
        String to = u != null ? u.email : store.users.get(r.ownerId).email;
        store.mail(to, "Voucher " + voucher(r) + " for reservation " + number(r),
                "Hello,\nyour voucher for reservation " + number(r) + " is at "
                        + req.base + "/api/voucher?reservationId=" + r.id);
        return Json.obj("message", "Voucher sent to " + to);
    }

    private Object reservationAdd(Request req) {
        Store.User u = user(req);
        Store.Reservation r = reservation(req);
        // Adding undoes an earlier removal; the owner is not put on the added list, since listed
        // already shows owners their own reservations.
        u.removed.remove(r.id);
        if (r.ownerId != u.id) {
            u.added.add(r.id);
        }
        return Json.obj("message", "Reservation " + number(r) + " added to your list");
    }

    private Object reservationSearch(Request req) {
        req.need("providerCode");
        req.need("userId");
        String number = req.need("reservationNumber");
        String lastName = req.need("lastName");
        for (Store.Reservation r : store.reservations.values()) {
            // Both comparisons ignore case; the first match answers, without the receipt, tax
            // detail, payment type and notify fields.
            if (number(r).equalsIgnoreCase(number) && r.lastName.equalsIgnoreCase(lastName)) {
                Map<String, Object> d = detail(r, req.base);
                for (String key : List.of("receiptUrl", "taxesDetail", "paymentType", "notify")) {
                    d.remove(key);
                }
                return d;
            }
        }
        throw new Fail("Reservation not found");
    }

    private Store.Reservation reservation(Request req) {
        req.need("providerCode");
        req.need("userId");
        req.need("reservationId");
        // need has already ensured the field is present, so a blank id looks up key 0 and text
        // that is not a number fails in number.
        Store.Reservation r = store.reservations.get(req.number("reservationId", 0));
        if (r == null) {
            throw new Fail("Reservation not found");
        }
        return r;
    }

    /** The 35 fields of a reservation, as reservation-detail and veh-res answer them. */
    Map<String, Object> detail(Store.Reservation r, String base) {
        Store.Quote q = r.quote;
        Store.Car car = store.car(q.carClass);
        Store.Plan plan = store.plan(q.planId);
        Store.Supplier supplier = store.supplier(q.supplier);
        Store.Provider provider = store.provider(q.providerCode);
        boolean prepay = q.type.equals("PREPAY");
        List<String> extras = new ArrayList<>();
        // The first tax entry is left out of the short "taxes" text, while taxesDetail lists every
        // entry; subList needs at least one entry, as subList(1, 0) throws.
        for (String[] tax : q.taxes.subList(1, q.taxes.size())) {
            extras.add(tax[0] + " " + tax[1]);
        }
        return Json.obj("reservationId", r.id, "prepay", prepay ? "yes" : "no", "supplier", supplier.name(),
                "supplierLogo", supplierLogo(supplier, base), "image", carImage(car, base),
                "providerLogo", providerLogo(provider, base), "reservationNumber", number(r),
                "voucherNumber", voucher(r), "voucherUrl", base + "/api/voucher?reservationId=" + r.id,
                "receiptUrl", base + "/api/receipt?reservationId=" + r.id, "firstName", r.firstName,
                "lastName", r.lastName, "agency", r.agency, "cancelPolicy", supplier.cancelPolicy(),
                "carClassCode", car.carClass(), "carName", car.name(),
                "pickupLocation", store.branch(q.pickupBranch).name(), "pickupDate", q.pickupDate,
                "pickupTime", q.pickupTime, "returnLocation", store.branch(q.returnBranch).name(),
                "returnDate", q.returnDate, "returnTime", q.returnTime, "rateCode", plan.name(),
                "rentalPlan", plan.name(), "rentalPlanDesc", plan.description(), "taxes", String.join(", ", extras),
                "taxesDetail", taxesDetail(q), "estimatedAmount", q.estimate.toPlainString(),
                "totalAmount", q.estimate.toPlainString(), "totalDueAmount", q.due.toPlainString(),
                "currency", store.settings.get("currency"), "status", r.status, "paymentType", prepay ? "cc" : "cash",
                "providerId", provider.id(), "notify", r.notify);
    }

    /**
     * The provider code followed by 700000 plus the id: provider "AB" and id 7 give "AB700007".
     */
    static String number(Store.Reservation r) {
        return r.quote.providerCode + (700000 + r.id);
    }

    /**
     * Reservation 7 gives "VCH500007".
     */
    static String voucher(Store.Reservation r) {
        return "VCH" + (500000 + r.id);
    }

    /** The text lines of a reservation's voucher or receipt PDF; null for an unknown reservation. */
    List<String> documentLines(int reservationId, boolean receipt) {
        Store.Reservation r = store.reservations.get(reservationId);
        if (r == null) {
            return null;
        }
        Store.Quote q = r.quote;
        // The leading space separates each amount from the currency code in the lines below.
        String currency = " " + store.settings.get("currency");
        Store.Branch pickup = store.branch(q.pickupBranch);
        Store.Branch ret = store.branch(q.returnBranch);
        Store.Plan plan = store.plan(q.planId);
        boolean prepay = q.type.equals("PREPAY");
        List<String> lines = new ArrayList<>();
        lines.add(store.provider(q.providerCode).name() + (receipt ? " - Payment receipt" : " - Rental voucher"));
        lines.add("");
        lines.add("Reservation number: " + number(r));
        lines.add("Voucher number: " + voucher(r));
        lines.add("Status: " + r.status);
        lines.add("Renter: " + r.firstName + " " + r.lastName);
        lines.add("Agency: " + r.agency);
        lines.add("Car: " + q.carClass + " - " + store.car(q.carClass).name() + " or similar");
        lines.add("Supplier: " + store.supplier(q.supplier).name());
        lines.add("Rental plan: " + plan.name() + " (" + plan.description() + ")");
        lines.add("Pick-up: " + q.pickupDate + " " + q.pickupTime + ", " + pickup.name() + ", " + pickup.address());
        lines.add("Return: " + q.returnDate + " " + q.returnTime + ", " + ret.name() + ", " + ret.address());
        lines.add("Days: " + q.days);
        lines.add("Payment: " + (prepay ? "prepaid by card" : "pay at the counter"));
        lines.add("");
        lines.add("Rental amount: " + q.amount.toPlainString() + currency);
        // Each tax entry is a pair of name and amount, printed on its own line.
        for (String[] tax : q.taxes) {
            lines.add(tax[0] + ": " + tax[1] + currency);
        }
        lines.add("Total: " + q.estimate.toPlainString() + currency);
        if (receipt) {
            // A prepaid booking shows the whole estimate as paid; a pay-at-counter one shows 0.00.
            lines.add("Paid: " + (prepay ? q.estimate : BigDecimal.ZERO.setScale(2)).toPlainString() + currency);
        }
        lines.add("Due at the counter: " + q.due.toPlainString() + currency);
        return lines;
    }

    // Locations

    private Object locationDetail(Request req) {
        Store.Provider provider = provider(req);
        req.need("userId");
        // The search text is lowercased to match the lowercased haystack; blank text matches no
        // branch by text.
        String text = req.need("location").toLowerCase();
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(req.need("latitude"));
            lng = Double.parseDouble(req.need("longitude"));
        } catch (NumberFormatException e) {
            throw new Fail("Invalid latitude or longitude");
        }
        // Coordinates 0,0 count as no point, so no distance fallback or distance sort happens.
        boolean hasPoint = lat != 0 || lng != 0;
        List<Store.Branch> found = new ArrayList<>();
        for (Store.Branch b : store.branches) {
            String country = store.country(b.country()) == null ? b.country() : store.country(b.country()).name();
            // Each branch is searched by name, city, address, state and country name (or raw code
            // when the country is unknown), joined by newlines so a match cannot span two fields.
            String haystack = String.join("\n", b.name(), b.city(), b.address(), b.state(), country).toLowerCase();
            if (store.suppliedFor(b, provider.code()) && !text.isEmpty() && haystack.contains(text)) {
                found.add(b);
            }
        }
        // The 50 km radius search runs only when the text found nothing.
        if (found.isEmpty() && hasPoint) {
            for (Store.Branch b : store.branches) {
                if (store.suppliedFor(b, provider.code()) && distanceKm(lat, lng, b.lat(), b.lng()) <= 50) {
                    found.add(b);
                }
            }
        }
        // Any given point sorts the results nearest first; without one they keep store.branches
        // order.
        if (hasPoint) {
            found.sort(Comparator.comparingDouble(b -> distanceKm(lat, lng, b.lat(), b.lng())));
        }
        List<Object> list = Json.list();
        for (Store.Branch b : found) {
            Store.Country country = store.country(b.country());
            list.add(Json.obj("supplier", store.supplier(b.supplier()).name(), "code", b.code(), "name", b.name(),
                    "address", b.address(), "state", b.state(), "country", country == null ? b.country() : country.name(),
                    "phone", b.phone(), "workingHour", b.workingHour(), "latitude", String.valueOf(b.lat()),
                    "longitude", String.valueOf(b.lng())));
        }
        return list;
    }

    /** The Places-like nearby search over the seeded gas stations. */
    Object places(Map<String, String> query) {
        // Expects "lat,lng". A missing or one-part value, such as "12.5", throws when reading
        // point[1], and like a bad number it ends in INVALID_REQUEST.
        String[] point = query.getOrDefault("location", "").split(",");
        double lat;
        double lng;
        double radiusKm;
        try {
            lat = Double.parseDouble(point[0].trim());
            lng = Double.parseDouble(point[1].trim());
            // The radius is in metres and defaults to 5000, which is 5 km.
            radiusKm = Double.parseDouble(query.getOrDefault("radius", "5000")) / 1000;
        } catch (RuntimeException e) {
            return Json.obj("status", "INVALID_REQUEST", "results", Json.list());
        }
        List<Store.GasStation> near = new ArrayList<>();
        for (Store.GasStation g : store.gasStations) {
            if (distanceKm(lat, lng, g.lat(), g.lng()) <= radiusKm) {
                near.add(g);
            }
        }
        near.sort(Comparator.comparingDouble(g -> distanceKm(lat, lng, g.lat(), g.lng())));
        List<Object> results = Json.list();
        for (Store.GasStation g : near) {
            results.add(Json.obj("name", g.name(), "geometry",
                    Json.obj("location", Json.obj("lat", g.lat(), "lng", g.lng())), "types", List.of("gas_station")));
        }
        // An empty result list is reported as ZERO_RESULTS rather than OK.
        return Json.obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /**
     * Great-circle distance by the haversine formula on a sphere of radius 6371 km; one degree of
     * latitude comes out near 111.2 km.
     */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Search and booking

    private Object searchFormData(Request req) {
        Store.Provider provider = provider(req);
        req.need("userId");
        List<Object> locations = Json.list();
        for (Store.Branch b : store.branches) {
            // Only branches the store counts as supplied for this provider are offered in the
            // form.
            if (store.suppliedFor(b, provider.code())) {
                locations.add(Json.obj("id", b.code(), "name", b.name(), "supplier", store.supplier(b.supplier()).name()));
            }
        }
        List<Object> plans = Json.list();
        for (Store.Plan p : store.plans) {
            plans.add(plan(p));
        }
        return Json.obj("locations", locations, "rentalPlans", plans, "cdp", codes("CDP"), "promoCodes", codes("PROMO"));
    }

    /**
     * Lists the store's codes of one type, "CDP" or "PROMO", in store order.
     */
    private List<Object> codes(String type) {
        List<Object> list = Json.list();
        for (Store.Code c : store.codes) {
            if (c.type().equals(type)) {
                list.add(Json.obj("code", c.code(), "description", c.description()));
            }
        }
        return list;
    }

    private Object associativePlans(Request req) {
        req.need("providerCode");
        req.need("userId");
        // The requested plan is always listed first; it fails here if unknown.
        Store.Plan current = plan(req.need("rentalPlanId"));
        Store.Supplier supplier = store.supplier(req.need("supplier"));
        if (supplier == null) {
            throw new Fail("Unknown supplier");
        }
        // The blank name means only the code or a name equal to the code can find the branch; its
        // name then picks the same-named branch of the given supplier.
        Store.Branch at = location(req.need("locationId"), "");
        Store.Branch branch = store.branchAt(at.name(), supplier.code());
        if (branch == null) {
            throw new Fail("Unknown location");
        }
        List<Object> list = Json.list();
        list.add(plan(current));
        for (Store.Plan p : store.plans) {
            if (p != current && offeredAt(p, branch)) {
                list.add(plan(p));
            }
        }
        return list;
    }

    /**
     * A plan counts as offered when at least one car has a daily price from the branch's supplier
     * and the store allows the plan for that car at that branch.
     */
    private boolean offeredAt(Store.Plan plan, Store.Branch branch) {
        for (Store.Car car : store.cars) {
            if (car.dailyPrice().containsKey(branch.supplier())
                    && store.planAllowed(plan.id(), branch.code(), branch.supplier(), car.carClass())) {
                return true;
            }
        }
        return false;
    }

    /** veh-avail-rate without tmpCarId: every car offered at the pickup site, one rate per supplier. */
    private Object search(Request req) {
        Store.Provider provider = provider(req);
        req.need("userId");
        // Pickup and return may be given by code or name; the sites are then matched across
        // suppliers by branch name.
        Store.Branch pickup = location(req.need("pickupLocationId"), req.need("pickupLocation"));
        Store.Branch ret = location(req.need("returnLocationId"), req.need("returnLocation"));
        Store.Quote template = new Store.Quote();
        template.providerCode = provider.code();
        template.pickupDate = req.need("pickupDate");
        template.pickupTime = req.need("pickupTime");
        template.returnDate = req.need("returnDate");
        template.returnTime = req.need("returnTime");
        template.planId = plan(req.need("rentalPlanId")).id();
        template.cdp = checkedCode("CDP", req.opt("cdp"));
        template.promoCode = checkedCode("PROMO", req.opt("promoCode"));
        Pricing.days(template.pickupDate, template.pickupTime, template.returnDate, template.returnTime);
        List<Object> cars = Json.list();
        for (Store.Car car : store.cars) {
            List<Object> rates = Json.list();
            for (Store.Supplier supplier : store.suppliers) {
                Store.Branch from = store.branchAt(pickup.name(), supplier.code());
                Store.Branch to = store.branchAt(ret.name(), supplier.code());
                // A supplier is skipped unless it has a branch with both names and serves this
                // provider.
                if (from == null || to == null || !supplier.providers().contains(provider.code())) {
                    continue;
                }
                // The template is reused for each supplier and car; newQuote copies its fields, so
                // stored quotes never share it.
                template.carClass = car.carClass();
                template.supplier = supplier.code();
                template.pickupBranch = from.code();
                template.returnBranch = to.code();
                Map<String, Object> rate = rate(template, template.planId, req.base);
                if (rate != null) {
                    rates.add(rate);
                }
            }
            if (!rates.isEmpty()) {
                cars.add(carMap(car, rates, req.base));
            }
        }
        return Json.obj("cars", cars);
    }

    /** veh-avail-rate with tmpCarId: the quoted car and dates priced again under another plan. */
    private Object requote(Request req) {
        req.need("providerCode");
        req.need("userId");
        // The stored quote keeps its car, supplier, branches, dates and codes; only the plan
        // changes.
        Store.Quote quote = store.quotes.get(req.need("tmpCarId"));
        if (quote == null) {
            throw new Fail("Quote not found");
        }
        Store.Plan plan = plan(req.need("rentalPlanId"));
        Map<String, Object> rate = rate(quote, plan.id(), req.base);
        // When the car is not offered under the new plan the answer is an empty object, not an
        // empty cars list.
        if (rate == null) {
            return Json.obj();
        }
        List<Object> rates = Json.list();
        rates.add(rate);
        return Json.obj("cars", List.of(carMap(store.car(quote.carClass), rates, req.base)));
    }

    /** A supplier's prepay and pod quotes for the template's car under a plan; null when not offered. */
    private Map<String, Object> rate(Store.Quote template, String planId, String base) {
        // A rate appears only when the car prices as both prepay and pay on delivery.
        Store.Quote prepay = newQuote(template, planId, "PREPAY");
        Store.Quote pod = newQuote(template, planId, "POD");
        if (prepay == null || pod == null) {
            return null;
        }
        Store.Supplier supplier = store.supplier(template.supplier);
        return Json.obj("supplier", supplier.name(), "supplierLogo", supplierLogo(supplier, base),
                "locationId", template.pickupBranch, "rentalPlanId", planId,
                "prepay", quoteBlock(prepay), "pod", quoteBlock(pod));
    }

    private Store.Quote newQuote(Store.Quote t, String planId, String type) {
        Store.Quote q = new Store.Quote();
        q.providerCode = t.providerCode;
        q.carClass = t.carClass;
        q.supplier = t.supplier;
        q.planId = planId;
        q.pickupBranch = t.pickupBranch;
        q.returnBranch = t.returnBranch;
        q.pickupDate = t.pickupDate;
        q.pickupTime = t.pickupTime;
        q.returnDate = t.returnDate;
        q.returnTime = t.returnTime;
        q.cdp = t.cdp;
        q.promoCode = t.promoCode;
        q.type = type;
        // A false result from pricing gives null, and the quote is not stored.
        if (!Pricing.price(store, q)) {
            return null;
        }
        // Each priced quote gets the next counter value as its tmpCarId and is stored for requote
        // and veh-res.
        q.tmpCarId = String.valueOf(store.nextQuoteId++);
        store.quotes.put(q.tmpCarId, q);
        return q;
    }

    private Map<String, Object> quoteBlock(Store.Quote q) {
        return Json.obj("tmpCarId", q.tmpCarId, "amount", q.amount.toPlainString(), "dueAmount", q.due.toPlainString(),
                "estimateAmount", q.estimate.toPlainString(), "taxesDetail", taxesDetail(q),
                "currency", store.settings.get("currency"));
    }

    private Map<String, Object> carMap(Store.Car car, List<Object> rates, String base) {
        return Json.obj("carClass", car.carClass(), "carName", car.name(), "passengerQuantity", car.passengers(),
                "baggageQuantity", car.bags(), "transmissionType", car.transmission(),
                "airCondition", car.airCondition(), "image", carImage(car, base), "rates", rates);
    }

    private static List<Object> taxesDetail(Store.Quote q) {
        List<Object> list = Json.list();
        for (String[] tax : q.taxes) {
            list.add(Json.obj("k", tax[0], "v", tax[1]));
        }
        return list;
    }

    private Object vehRes(Request req) {
        req.need("providerCode");
        Store.User u = user(req);
        Store.Quote q = store.quotes.get(req.need("tmpCarId"));
        // The taken flag lets a quote be booked once; a second veh-res with the same tmpCarId
        // fails as not found.
        if (q == null || q.taken) {
            throw new Fail("Quote not found");
        }
        q.taken = true;
        Store.Reservation r = new Store.Reservation();
        // Ids follow the same rule as user ids: one above the highest key, or 1 when empty.
        r.id = store.reservations.isEmpty() ? 1 : store.reservations.lastKey() + 1;
        r.ownerId = u.id;
        r.quote = q;
        // An agent's booking waits for an approver; every other group's is approved at once.
        r.status = AGENT_GROUPS.contains(u.group) ? "pending" : "approved";
        r.notify = "no";
        r.firstName = u.firstName;
        r.lastName = u.lastName;
        r.agency = Store.agencyOf(u);
        store.reservations.put(r.id, r);
        return detail(r, req.base);
    }

    // Shared look-ups

    private Store.User user(Request req) {
        Store.User u = store.user(req.need("userId"));
        if (u == null) {
            throw new Fail("Unknown user");
        }
        return u;
    }

    private Store.Provider provider(Request req) {
        Store.Provider p = store.provider(req.need("providerCode"));
        if (p == null) {
            throw new Fail("Unknown provider");
        }
        return p;
    }

    private Store.Plan plan(String id) {
        Store.Plan p = store.plan(id);
        if (p == null) {
            throw new Fail("Unknown rental plan");
        }
        return p;
    }

    private static Map<String, Object> plan(Store.Plan p) {
        return Json.obj("id", p.id(), "name", p.name(), "description", p.description());
    }

    /** A branch by its code, else by its name. */
    private Store.Branch location(String code, String name) {
        // A code match wins; otherwise the first branch whose name equals the name or the code,
        // ignoring case, is used.
        Store.Branch b = store.branch(code);
        if (b == null) {
            for (Store.Branch candidate : store.branches) {
                if (candidate.name().equalsIgnoreCase(name) || candidate.name().equalsIgnoreCase(code)) {
                    return candidate;
                }
            }
            throw new Fail("Unknown location");
        }
        return b;
    }

    /**
     * A blank code is allowed; a nonblank one must exist under the given type.
     */
    private String checkedCode(String type, String code) {
        if (!code.isEmpty() && store.code(type, code) == null) {
            throw new Fail("Unknown code");
        }
        return code;
    }

    /**
     * Name "logo-ab" gives base + "/img/logo-ab.png".
     */
    private static String image(String name, String base) {
        return base + "/img/" + name + ".png";
    }

    private static String providerLogo(Store.Provider p, String base) {
        return image("logo-" + p.code(), base);
    }

    private static String supplierLogo(Store.Supplier s, String base) {
        // Supplier and car codes are lowercased for their file names, while provider codes are
        // used as they are.
        return image("supplier-" + s.code().toLowerCase(), base);
    }

    private static String carImage(Store.Car car, String base) {
        return image("car-" + car.carClass().toLowerCase(), base);
    }
}

// Stands in for the app's web service: the data it keeps, loaded from seed.txt at start.
package webservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

final class Store {
    record Provider(String id, String code, String name) {
    }

    record Country(String id, String code, String name, String phoneCode, boolean latinAmerica) {
    }

    record Supplier(String code, String name, List<String> providers, String cancelPolicy) {
    }

    record Branch(String code, String supplier, String name, String address, String city, String state,
                  String country, String phone, String workingHour, double lat, double lng, boolean airport) {
    }

    record Plan(String id, String name, BigDecimal factor, String description) {
    }

    /** Where a plan is offered: sets of branch codes, supplier codes and car classes ("*" = any). */
    record PlanRule(String planId, List<String> branches, List<String> suppliers, List<String> carClasses) {
        boolean allows(String branch, String supplier, String carClass) {
            return any(branches, branch) && any(suppliers, supplier) && any(carClasses, carClass);
        }

        private static boolean any(List<String> values, String value) {
            return values.contains("*") || values.contains(value);
        }
    }

    record Car(String carClass, String name, String passengers, String bags, String transmission,
               String airCondition, Map<String, BigDecimal> dailyPrice) {
    }

    record Code(String type, String code, BigDecimal percent, String description) {
    }

    record GasStation(double lat, double lng, String name) {
    }

    static final class User {
        int id;
        String providerCode, username, password, email, firstName, lastName;
        String group, groupId, agency, phone, phoneCode, countryCode, language;
        final Set<Integer> added = new HashSet<>();
        final Set<Integer> removed = new HashSet<>();
    }

    static final class Device {
        String devId, fcmToken, manufacturer, model;
        Integer userId;
    }

    static final class ChatMessage {
        int chatId;
        String providerCode, userId, messageBy, datetime, message;
    }

    /** A priced offer for one car, supplier, plan and payment type; its id is the tmpCarId. */
    static final class Quote {
        String tmpCarId, providerCode, carClass, supplier, planId, pickupBranch, returnBranch;
        String pickupDate, pickupTime, returnDate, returnTime, cdp, promoCode, type;
        long days;
        BigDecimal amount, estimate, due;
        List<String[]> taxes;
        boolean taken;
    }

    static final class Reservation {
        int id, ownerId;
        Quote quote;
        String status, notify, firstName, lastName, agency;
    }

    final Map<String, String> settings = new LinkedHashMap<>();
    final List<Provider> providers = new ArrayList<>();
    final List<Country> countries = new ArrayList<>();
    final List<Supplier> suppliers = new ArrayList<>();
    final List<Branch> branches = new ArrayList<>();
    final List<Plan> plans = new ArrayList<>();
    final List<PlanRule> planRules = new ArrayList<>();
    final List<Car> cars = new ArrayList<>();
    final List<Code> codes = new ArrayList<>();
    final List<GasStation> gasStations = new ArrayList<>();
    final Map<String, List<String>> offers = new LinkedHashMap<>();
    final TreeMap<Integer, User> users = new TreeMap<>();
    final Map<String, Integer> tokens = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final TreeMap<Integer, Reservation> reservations = new TreeMap<>();
    final List<ChatMessage> chat = new ArrayList<>();
    final Map<String, Quote> quotes = new LinkedHashMap<>();
    final List<Map<String, String>> mails = new ArrayList<>();
    final List<String> actions = new ArrayList<>();
    int nextChatId = 1;
    int nextQuoteId = 70001;

    /** Reads seed.txt from the classpath beside this class, else from the source tree. */
    static Store load() {
        try (InputStream in = openSeed()) {
            Store store = new Store();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<String[]> reservationLines = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if (f[0].equals("reservation")) {
                    reservationLines.add(f);
                } else {
                    store.add(f);
                }
            }
            // Reservations are priced like bookings, so they are read once cars and plans are known.
            for (String[] f : reservationLines) {
                store.addReservation(f);
            }
            return store;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = Store.class.getResourceAsStream("seed.txt");
        return in != null ? in : Files.newInputStream(Path.of("stubs/server/webservice/seed.txt"));
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "setting" -> settings.put(f[1], f[2]);
            case "provider" -> providers.add(new Provider(f[1], f[2], f[3]));
            case "country" -> countries.add(new Country(f[1], f[2], f[3], f[4], f[5].equals("yes")));
            case "supplier" -> suppliers.add(new Supplier(f[1], f[2], split(f[3]), f[4]));
            case "branch" -> branches.add(new Branch(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9],
                    Double.parseDouble(f[10]), Double.parseDouble(f[11]), f[12].equals("yes")));
            case "plan" -> plans.add(new Plan(f[1], f[2], new BigDecimal(f[3]), f[4]));
            case "planrule" -> planRules.add(new PlanRule(f[1], split(f[2]), split(f[3]), split(f[4])));
            case "car" -> {
                Map<String, BigDecimal> prices = new LinkedHashMap<>();
                for (String pair : split(f[7])) {
                    String[] p = pair.split(":");
                    prices.put(p[0], new BigDecimal(p[1]));
                }
                cars.add(new Car(f[1], f[2], f[3], f[4], f[5], f[6], prices));
            }
            case "code" -> codes.add(new Code(f[1], f[2], new BigDecimal(f[3]), f[4]));
            case "offer" -> offers.put(f[1], split(f[2]));
            case "gas" -> gasStations.add(new GasStation(Double.parseDouble(f[1]), Double.parseDouble(f[2]), f[3]));
            case "user" -> addUser(f);
            case "chat" -> {
                ChatMessage m = new ChatMessage();
                m.chatId = nextChatId++;
                m.providerCode = f[1];
                m.userId = f[2];
                m.messageBy = f[3];
                m.datetime = f[4];
                m.message = f[5];
                chat.add(m);
            }
            default -> throw new IllegalArgumentException("Unknown seed line: " + String.join("|", f));
        }
    }

    private void addUser(String[] f) {
        User u = new User();
        u.id = Integer.parseInt(f[1]);
        u.providerCode = f[2];
        u.username = f[3];
        u.password = f[4];
        u.email = f[5];
        u.firstName = f[6];
        u.lastName = f[7];
        u.group = f[8];
        u.groupId = f[9];
        u.agency = f[10];
        u.phone = f[11];
        u.phoneCode = f[12];
        u.countryCode = f[13];
        u.language = f[14];
        users.put(u.id, u);
    }

    /** reservation|id|userId|provider|supplier|carClass|planId|pickup|date|time|return|date|time|type|status|notify */
    private void addReservation(String[] f) {
        Quote q = new Quote();
        q.providerCode = f[3];
        q.supplier = f[4];
        q.carClass = f[5];
        q.planId = f[6];
        q.pickupBranch = f[7];
        q.pickupDate = f[8];
        q.pickupTime = f[9];
        q.returnBranch = f[10];
        q.returnDate = f[11];
        q.returnTime = f[12];
        q.type = f[13];
        q.cdp = "";
        q.promoCode = "";
        Pricing.price(this, q);
        q.taken = true;
        User owner = users.get(Integer.parseInt(f[2]));
        Reservation r = new Reservation();
        r.id = Integer.parseInt(f[1]);
        r.ownerId = owner.id;
        r.quote = q;
        r.status = f[14];
        r.notify = f[15];
        r.firstName = owner.firstName;
        r.lastName = owner.lastName;
        r.agency = agencyOf(owner);
        reservations.put(r.id, r);
    }

    /** The agency printed on a reservation: the user's agency, or a direct booking. */
    static String agencyOf(User u) {
        return u.agency.isEmpty() ? "Direct booking" : u.agency;
    }

    private static List<String> split(String csv) {
        return csv.isEmpty() ? List.of() : Arrays.asList(csv.split(","));
    }

    // Look-ups

    private static <T> T find(List<T> list, Predicate<T> test) {
        for (T item : list) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    Provider provider(String codeOrName) {
        return find(providers, p -> p.code().equalsIgnoreCase(codeOrName) || p.name().equalsIgnoreCase(codeOrName));
    }

    Supplier supplier(String codeOrName) {
        return find(suppliers, s -> s.code().equalsIgnoreCase(codeOrName) || s.name().equalsIgnoreCase(codeOrName));
    }

    Branch branch(String code) {
        return find(branches, b -> b.code().equalsIgnoreCase(code));
    }

    /** The branch of a supplier at a site, a site being every branch with the same name. */
    Branch branchAt(String siteName, String supplierCode) {
        return find(branches, b -> b.name().equalsIgnoreCase(siteName) && b.supplier().equals(supplierCode));
    }

    Plan plan(String id) {
        return find(plans, p -> p.id().equals(id));
    }

    boolean planAllowed(String planId, String branch, String supplier, String carClass) {
        return find(planRules, r -> r.planId().equals(planId) && r.allows(branch, supplier, carClass)) != null;
    }

    Car car(String carClass) {
        return find(cars, c -> c.carClass().equals(carClass));
    }

    Code code(String type, String code) {
        return find(codes, c -> c.type().equals(type) && c.code().equalsIgnoreCase(code));
    }

    Country country(String code) {
        return find(countries, c -> c.code().equalsIgnoreCase(code));
    }

    /** A user by the id the client sends; null when blank or unknown. */
    User user(String id) {
        try {
            return users.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A user whose username or email is the name, ignoring case; null for a blank name. */
    User userByLogin(String name) {
        return name.isEmpty() ? null : find(new ArrayList<>(users.values()),
                u -> u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name));
    }

    boolean suppliedFor(Branch b, String providerCode) {
        Supplier s = supplier(b.supplier());
        return s != null && s.providers().contains(providerCode);
    }

    void mail(String to, String subject, String body) {
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        mails.add(mail);
    }
}

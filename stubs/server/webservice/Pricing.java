// Stands in for the app's web service: prices a quote from the seeded cars, plans, codes and fees.
package webservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

final class Pricing {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private Pricing() {
    }

    /**
     * Fills the quote's days, amount, taxes, estimate and due amount from its car, supplier, plan,
     * branches, dates, codes and type. False when that car or plan is not offered there.
     */
    static boolean price(Store store, Store.Quote q) {
        Store.Car car = store.car(q.carClass);
        Store.Plan plan = store.plan(q.planId);
        Store.Branch pickup = store.branch(q.pickupBranch);
        Store.Branch ret = store.branch(q.returnBranch);
        BigDecimal daily = car == null ? null : car.dailyPrice().get(q.supplier);
        if (daily == null || plan == null || pickup == null || ret == null
                || !store.planAllowed(plan.id(), pickup.code(), q.supplier, car.carClass())) {
            return false;
        }
        q.days = days(q.pickupDate, q.pickupTime, q.returnDate, q.returnTime);
        BigDecimal base = daily.multiply(BigDecimal.valueOf(q.days)).multiply(plan.factor());
        base = discount(base, store.code("CDP", q.cdp));
        base = discount(base, store.code("PROMO", q.promoCode));
        if (!q.type.equals("PREPAY")) {
            base = base.multiply(BigDecimal.ONE.add(percent(store, "podMarkupPercent")));
        }
        q.amount = money(base);
        List<String[]> taxes = new ArrayList<>();
        String taxPercent = store.settings.get("taxPercent");
        taxes.add(new String[] {"Tax " + taxPercent + "%", money(q.amount.multiply(percent(store, "taxPercent"))).toPlainString()});
        if (pickup.airport()) {
            taxes.add(new String[] {"Airport fee", store.settings.get("airportFee")});
        }
        if (!pickup.name().equals(ret.name())) {
            taxes.add(new String[] {"One-way fee", store.settings.get("oneWayFee")});
        }
        q.taxes = taxes;
        BigDecimal estimate = q.amount;
        for (String[] tax : taxes) {
            estimate = estimate.add(new BigDecimal(tax[1]));
        }
        q.estimate = money(estimate);
        q.due = q.type.equals("PREPAY") ? money(BigDecimal.ZERO) : q.estimate;
        return true;
    }

    /** Rental days: the started 24-hour periods between pickup and return, at least one. */
    static long days(String pickupDate, String pickupTime, String returnDate, String returnTime) {
        LocalDateTime from = dateTime(pickupDate, pickupTime);
        LocalDateTime to = dateTime(returnDate, returnTime);
        if (!to.isAfter(from)) {
            throw new Actions.Fail("Return must be after pickup");
        }
        long minutes = java.time.Duration.between(from, to).toMinutes();
        return Math.max(1, (minutes + 1439) / 1440);
    }

    private static LocalDateTime dateTime(String date, String time) {
        try {
            return LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time));
        } catch (DateTimeParseException e) {
            throw new Actions.Fail("Invalid date or time: " + date + " " + time);
        }
    }

    private static BigDecimal discount(BigDecimal amount, Store.Code code) {
        return code == null ? amount : amount.multiply(BigDecimal.ONE.subtract(code.percent().divide(HUNDRED)));
    }

    private static BigDecimal percent(Store store, String setting) {
        return new BigDecimal(store.settings.get(setting)).divide(HUNDRED);
    }

    static BigDecimal money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }
}

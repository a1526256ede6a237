/*
 * Holds named in-memory tables, each a list of rows that map field names to strings, and fills
 * them with demo admins, clients, services, orders, invoices, domains, tickets and home-page data
 * when constructed. add gives a new row one more than the largest numeric id already in its table,
 * so the seeding order fixes every id; seedExtraInvoices runs inside the eighth loop pass, before
 * that pass's invoice, so generated order i can point at invoice i + 4. find and where scan rows
 * one by one, and t creates an empty table for an unknown name. The public rows, get and last
 * methods are synchronized and return copies, while the package-level helpers hand out the live
 * rows. Dates from day, at and hoursAgo are taken from the clock when they are called.
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the hosting-billing server's API (written from the app's callers, not
 * from the real server): the in-memory data ApiServer reads and changes, seeded at start.
 * Every table is a list of rows; a row maps field names to strings and always has an "id".
 * Dates are relative to the day the server starts, in the JVM's time zone.
 *
 * Tables: admins, clients, contacts, catalog (products to order), services (clients' products),
 * domains, invoices, invoiceitems, transactions, orders, departments, tickets, replies, notes,
 * predefcats, predefreplies, promotions, todos, activity, currencies, paymentmethods,
 * emailtemplates, announcements, quotes, quoteitems, outbox (every e-mail sent).
 */
public final class Store {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String NO_DATE = "0000-00-00", NO_DATETIME = "0000-00-00 00:00:00";

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

    Store() {
        seed();
    }

    /** For tests: a copy of every row of a table, in store order. */
    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : t(table)) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    /** For tests: a copy of one row, or null. */
    public synchronized Map<String, String> get(String table, String id) {
        Map<String, String> r = find(table, id);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /** For tests: a copy of the row added last (e.g. last("replies"), last("outbox")), or null. */
    public synchronized Map<String, String> last(String table) {
        List<Map<String, String>> rows = t(table);
        return rows.isEmpty() ? null : new LinkedHashMap<>(rows.get(rows.size() - 1));
    }

    List<Map<String, String>> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    Map<String, String> find(String table, String id) {
        for (Map<String, String> r : t(table)) if (r.get("id").equals(id)) return r;
        return null;
    }

    List<Map<String, String>> where(String table, String field, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : t(table)) if (value.equals(r.get(field))) out.add(r);
        return out;
    }

    /** Adds a row with the next free id; kv are field/value pairs. */
    Map<String, String> add(String table, String... kv) {
        int max = 0;
        for (Map<String, String> r : t(table)) max = Math.max(max, Integer.parseInt(r.get("id")));
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(max + 1));
        for (int i = 0; i + 1 < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        t(table).add(row);
        return row;
    }

    static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DAY);
    }

    static String at(int dayOffset, int hour, int minute) {
        return LocalDate.now().plusDays(dayOffset).atTime(hour, minute).format(DATETIME);
    }

    static String hoursAgo(int hours) {
        return LocalDateTime.now().minusHours(hours).withNano(0).format(DATETIME);
    }

    static String now() {
        return LocalDateTime.now().format(DATETIME);
    }

    // ------------------------------------------------------------------ seed

    private void seed() {
        String full = "List Clients,Support Center Overview,Add New Order,View Orders,Main Homepage,View Income Totals,"
                + "To-Do List,View Activity Log,WHOIS Lookups,Open New Ticket,Create Invoice,View Promotions,Perform Server Operations";
        String limited = "List Clients,Support Center Overview,Add New Order,View Orders,To-Do List,View Activity Log,"
                + "WHOIS Lookups,Open New Ticket,Create Invoice,View Promotions";
        add("admins", "username", ApiServer.ADMIN_USERNAME, "password", ApiServer.ADMIN_PASSWORD, "name", "Alex Morgan",
                "email", "alex.morgan@example.com", "signature", "Kind regards,\nAlex Morgan\nSupport &amp; Billing Team",
                "notes", "Check the pending orders every morning.", "permissions", full,
                "logintime", "", "lastvisit", "", "ipaddress", "");
        add("admins", "username", ApiServer.SUPPORT_USERNAME, "password", ApiServer.SUPPORT_PASSWORD, "name", "Sam Taylor",
                "email", "sam.taylor@example.com", "signature", "Thanks,\nSam", "notes", "", "permissions", limited,
                "logintime", "", "lastvisit", "", "ipaddress", "");

        add("currencies", "code", "USD", "prefix", "$", "suffix", " USD", "format", "1", "rate", "1.00000");
        add("currencies", "code", "EUR", "prefix", "€", "suffix", " EUR", "format", "3", "rate", "0.92000");
        add("currencies", "code", "GBP", "prefix", "£", "suffix", " GBP", "format", "1", "rate", "0.79000");
        add("paymentmethods", "module", "banktransfer", "displayname", "Bank Transfer");
        add("paymentmethods", "module", "cardgateway", "displayname", "Credit Card");
        add("paymentmethods", "module", "mailin", "displayname", "Mail In Payment");

        // 30 clients: client i (1-based) is FIRST[(i-1)%10] + " " + LAST[((i-1)/3)%10]
        String[] first = {"John", "Mary", "Peter", "Linda", "James", "Susan", "Robert", "Karen", "Michael", "Emma"};
        String[] last = {"Smith", "Jones", "Brown", "Taylor", "Wilson", "Davies", "Evans", "Thomas", "Roberts", "Walker"};
        String[][] places = {{"US", "Springfield", "IL", "62701", "1", "1"}, {"GB", "London", "Greater London", "SW1A 1AA", "3", "44"},
                {"DE", "Berlin", "Berlin", "10115", "2", "49"}, {"FR", "Paris", "Ile-de-France", "75001", "2", "33"},
                {"NL", "Amsterdam", "North Holland", "1012 AB", "2", "31"}};
        String[] streets = {"High Street", "Main Street", "Station Road"};
        String[] trades = {"Web Design", "Consulting", "Media"};
        for (int i = 0; i < 30; i++) {
            String f = first[i % 10], l = last[(i / 3) % 10];
            String[] pl = places[i % 5];
            String phone = String.format("555%07d", 100 + i * 37);
            add("clients", "firstname", f, "lastname", l, "companyname", i % 3 == 0 ? l + " " + trades[(i / 3) % 3] : "",
                    "email", f.toLowerCase() + "." + l.toLowerCase() + "@example.com",
                    "address1", (10 + i) + " " + streets[i % 3], "address2", i == 0 ? "Suite 5" : "",
                    "city", pl[1], "state", pl[2], "postcode", pl[3], "country", pl[0], "phonenumber", phone,
                    "phonenumberformatted", "+" + pl[5] + "." + phone, "currency", pl[4],
                    "notes", i == 0 ? "Prefers contact by email." : "", "status", i == 28 ? "Inactive" : i == 29 ? "Closed" : "Active",
                    "datecreated", day(-400 + i * 10), "credit", "0.00");
        }
        add("contacts", "userid", "1", "firstname", "Anna", "lastname", "Smith", "companyname", "Smith Web Design",
                "email", "anna.smith@example.com", "address1", "10 High Street", "address2", "Suite 5", "city", "Springfield",
                "state", "IL", "postcode", "62701", "country", "US", "phonenumber", "5550000101", "subaccount", "1",
                "permissions", "profile,contacts,products,manageproducts,domains,managedomains,invoices,tickets,emails,orders");
        add("contacts", "userid", "1", "firstname", "Tom", "lastname", "Baker", "companyname", "Smith Web Design",
                "email", "tom.baker@example.com", "address1", "10 High Street", "address2", "", "city", "Springfield",
                "state", "IL", "postcode", "62701", "country", "US", "phonenumber", "5550000102", "subaccount", "0", "permissions", "");
        add("contacts", "userid", "2", "firstname", "Paul", "lastname", "Smith", "companyname", "",
                "email", "paul.smith@example.com", "address1", "11 Main Street", "address2", "", "city", "London",
                "state", "Greater London", "postcode", "SW1A 1AA", "country", "GB", "phonenumber", "2070000103", "subaccount", "0",
                "permissions", "");

        add("catalog", "gid", "1", "groupname", "Shared Hosting", "type", "hostingaccount", "name", "Starter Hosting",
                "description", "1 website, 5 GB disk", "module", "hostpanel", "paytype", "recurring", "price", "4.99");
        add("catalog", "gid", "1", "groupname", "Shared Hosting", "type", "hostingaccount", "name", "Business Hosting",
                "description", "10 websites, 50 GB disk", "module", "hostpanel", "paytype", "recurring", "price", "9.99");
        add("catalog", "gid", "2", "groupname", "Virtual Servers", "type", "server", "name", "VPS Small",
                "description", "2 vCPU, 4 GB RAM", "module", "vmpanel", "paytype", "recurring", "price", "19.99");
        add("catalog", "gid", "3", "groupname", "Add-ons", "type", "other", "name", "SSL Certificate",
                "description", "Domain-validated certificate", "module", "", "paytype", "onetime", "price", "49.99");

        // services 1-7 and orders 1-7 cover every status; clients 7-30 get one active order each (orders 8-31)
        String[][] svc = {{"1", "1", "smithwebdesign.com", "Active"}, {"1", "3", "vps.smithwebdesign.com", "Suspended"},
                {"2", "2", "marysmith.net", "Pending"}, {"3", "1", "petersmith.com", "Terminated"},
                {"4", "2", "lindajones.com", "Cancelled"}, {"5", "1", "jamesjones.com", "Fraud"}, {"6", "2", "susanjones.com", "Pending"}};
        String[] orderStatus = {"Active", "Active", "Pending", "Active", "Cancelled", "Fraud", "Pending"};
        String[] invStatus = {"Paid", "Paid", "Unpaid", "Paid", "Cancelled", "Cancelled", "Unpaid"};
        for (int i = 0; i < 31; i++) {
            boolean gen = i >= 7;
            String uid = gen ? String.valueOf(i) : svc[i][0];
            Map<String, String> c = find("clients", uid);
            String pid = gen ? String.valueOf(1 + i % 2) : svc[i][1];
            String domain = gen ? (c.get("firstname") + c.get("lastname")).toLowerCase() + ".com" : svc[i][2];
            String price = find("catalog", pid).get("price");
            String id = String.valueOf(i + 1);
            String paid = gen ? at(-(i * 11) % 300, 10, 15) : i == 0 ? at(-20, 9, 30) : i == 1 ? at(0, 8, 5) : i == 3 ? at(-40, 14, 0) : NO_DATETIME;
            String status = gen ? "Paid" : invStatus[i];
            String method = i % 3 == 2 ? "mailin" : "banktransfer";
            add("services", "userid", uid, "orderid", id, "pid", pid, "regdate", day(-200 + i), "domain", domain,
                    "status", gen ? "Active" : svc[i][3], "billingcycle", "Monthly", "paymentmethod", method,
                    "firstpaymentamount", price, "recurringamount", price, "nextduedate", day(10 + i % 20),
                    "username", domain.replaceAll("[^a-z]", "").substring(0, 8), "password", "", "subscriptionid", "");
            add("orders", "ordernum", String.valueOf(4810000000L + (i + 1) * 7919L), "userid", uid, "contactid", "0",
                    "date", at(-200 + i, 11, 0), "nameservers", "ns1.example-host.net,ns2.example-host.net", "transfersecret", "",
                    "promocode", "", "promotype", "", "promovalue", "", "amount", i == 0 ? "16.99" : i == 2 ? "21.99" : price, "paymentmethod", method,
                    "invoiceid", String.valueOf(gen ? i + 4 : i + 1), "status", gen ? "Active" : orderStatus[i], "ipaddress", "192.0.2." + (i + 10),
                    "fraudmodule", i == 5 ? "fraudcheck" : "", "fraudoutput", i == 5 ? "Risk score 87 (high)" : "",
                    "notes", "", "frauddata", i == 5 ? "score=87;country-mismatch" : "");
            if (gen && i == 7) {
                // invoices 8-10 (not linked to orders) keep ids in step: order 8 uses invoice 11
                seedExtraInvoices();
            }
            Map<String, String> inv = add("invoices", "userid", uid, "date", day(-200 + i), "duedate", day(-193 + i), "datepaid", paid,
                    "status", status, "paymentmethod", method, "notes", "", "invoicenum", "", "taxrate", "0.00", "taxrate2", "0.00", "credit", "0.00");
            inv.put("invoicenum", inv.get("id"));
            add("invoiceitems", "invoiceid", inv.get("id"), "type", "Hosting", "relid", id,
                    "description", find("catalog", pid).get("name") + " - " + domain, "amount", price, "taxed", "0");
            if (!gen && (i == 0 || i == 2)) {
                add("invoiceitems", "invoiceid", inv.get("id"), "type", "DomainRegister", "relid", i == 0 ? "1" : "3",
                        "description", "Domain Registration - " + domain + " - 1 Year/s", "amount", "12.00", "taxed", "0");
            }
            if ("Paid".equals(status)) {
                add("transactions", "userid", uid, "invoiceid", inv.get("id"), "date", paid, "gateway", method,
                        "description", "Invoice Payment", "amountin", i == 0 ? "16.99" : price, "fees", "0.00", "amountout", "0.00",
                        "transid", "TX" + (10000 + i));
            }
        }
        // invoice 3 (client 2) is due in a week; invoice 7 (client 6) is overdue
        find("invoices", "3").put("duedate", day(7));
        find("invoices", "7").put("duedate", day(-3));

        String[][] dom = {{"1", "1", "smithwebdesign.com", "Register", "Active", "300", "65"}, {"1", "0", "johnsmith.org", "Transfer", "Active", "500", "230"},
                {"2", "3", "marysmith.net", "Register", "Pending", "2", ""}, {"3", "0", "petersmith.net", "Register", "Expired", "375", "-10"},
                {"4", "0", "lindajones.co.uk", "Transfer", "Pending Transfer", "5", ""}, {"5", "6", "jamesjones.net", "Register", "Cancelled", "195", ""}};
        for (String[] d : dom) {
            add("domains", "orderid", d[1], "userid", d[0], "regdate", day(-Integer.parseInt(d[5])), "domainname", d[2],
                    "regtype", d[3], "registrar", "demoregistrar", "regperiod", "1", "firstpaymentamount", "12.00",
                    "recurringamount", "12.00", "paymentmethod", "banktransfer", "expirydate", d[6].isEmpty() ? NO_DATE : day(Integer.parseInt(d[6])),
                    "nextduedate", d[6].isEmpty() ? day(1) : day(Integer.parseInt(d[6])), "status", d[4], "subscriptionid", "",
                    "dnsmanagement", d[0].equals("1") ? "1" : "0", "emailforwarding", "0", "idprotection", d[2].equals("smithwebdesign.com") ? "1" : "0",
                    "donotrenew", d[4].equals("Cancelled") ? "1" : "0", "notes", "",
                    "ns1", "ns1.example-host.net", "ns2", "ns2.example-host.net", "ns3", d[2].endsWith(".org") ? "ns3.example-host.net" : "", "ns4", "", "ns5", "");
        }

        add("departments", "name", "General Enquiries", "email", "info@example-host.net");
        add("departments", "name", "Technical Support", "email", "support@example-host.net");
        add("departments", "name", "Billing", "email", "billing@example-host.net");
        seedTickets();
        seedHome();
    }

    private void seedExtraInvoices() {
        // 8: client 1, unpaid, card gateway (capture possible), one taxed line at 10 %
        Map<String, String> i8 = add("invoices", "userid", "1", "date", day(-5), "duedate", day(9), "datepaid", NO_DATETIME,
                "status", "Unpaid", "paymentmethod", "cardgateway", "notes", "Renewal", "invoicenum", "8", "taxrate", "10.00",
                "taxrate2", "0.00", "credit", "0.00");
        add("invoiceitems", "invoiceid", i8.get("id"), "type", "Hosting", "relid", "0", "description", "Business Hosting - johnsmith.org renewal",
                "amount", "9.99", "taxed", "0");
        add("invoiceitems", "invoiceid", i8.get("id"), "type", "Item", "relid", "0", "description", "SSL Certificate",
                "amount", "49.99", "taxed", "1");
        Map<String, String> i9 = add("invoices", "userid", "2", "date", day(-90), "duedate", day(-60), "datepaid", NO_DATETIME,
                "status", "Collections", "paymentmethod", "banktransfer", "notes", "Passed to collections", "invoicenum", "9",
                "taxrate", "0.00", "taxrate2", "0.00", "credit", "0.00");
        add("invoiceitems", "invoiceid", i9.get("id"), "type", "Item", "relid", "0", "description", "Overdue hosting fees", "amount", "25.00", "taxed", "0");
        Map<String, String> i10 = add("invoices", "userid", "3", "date", day(-50), "duedate", day(-43), "datepaid", at(-45, 16, 20),
                "status", "Refunded", "paymentmethod", "banktransfer", "notes", "", "invoicenum", "10",
                "taxrate", "0.00", "taxrate2", "0.00", "credit", "0.00");
        add("invoiceitems", "invoiceid", i10.get("id"), "type", "Hosting", "relid", "0", "description", "Business Hosting - refunded month",
                "amount", "9.99", "taxed", "0");
    }

    private void seedTickets() {
        // {userid, deptid, subject, status, priority, opened hours ago, message}
        String[][] tk = {
                {"1", "2", "Website is down", "Customer-Reply", "High", "30", "Hi, my website smithwebdesign.com shows an error 500 since this morning. Can you check?"},
                {"2", "3", "Question about my invoice", "Open", "Medium", "5", "Why was I charged twice this month?"},
                {"0", "1", "Pre-sales question about VPS plans", "Answered", "Low", "50", "Do your VPS plans include backups?"},
                {"3", "2", "SSL certificate installation", "In Progress", "Medium", "70", "Please install the SSL certificate I bought."},
                {"4", "1", "Please close my account", "Closed", "Low", "200", "I no longer need the hosting, please close my account."},
                {"1", "3", "Refund request for VPS", "On Hold", "High", "90", "I would like a refund for last month's VPS fee."},
                {"5", "2", "Email not working", "Open", "High", "3", "I cannot send any email since yesterday."},
                {"6", "1", "Domain transfer &amp; DNS question", "Customer-Reply", "Medium", "26", "How long does a transfer take, and do I keep my DNS records?"}};
        String[] subjects = {"Cannot log in to control panel", "Slow website", "Backup restore request", "Invoice query",
                "Upgrade my plan", "DNS change request", "Email bounce messages", "FTP access problem"};
        String[] cycle = {"Open", "Customer-Reply", "Open", "Answered", "Customer-Reply", "Closed", "Open", "Customer-Reply"};
        String[] prio = {"Low", "Medium", "High"};
        for (int k = 0; k < 40; k++) {
            String[] x = k < 8 ? tk[k] : new String[]{String.valueOf(k % 30 + 1), String.valueOf(k % 3 + 1), subjects[k % 8],
                    cycle[k % 8], prio[k % 3], String.valueOf(k * 5 + 10), "Hello, " + subjects[k % 8].toLowerCase() + ": please help."};
            Map<String, String> c = find("clients", x[0]);
            int opened = Integer.parseInt(x[5]);
            int lastReply = k == 0 ? 2 : k == 2 ? 48 : k == 7 ? 1 : k < 8 ? opened : k * 3;
            Map<String, String> t = add("tickets", "tid", "", "deptid", x[1], "userid", x[0],
                    "name", c == null ? "Guest Visitor" : c.get("firstname") + " " + c.get("lastname"),
                    "email", c == null ? "guest@example.net" : c.get("email"), "cc", "", "c", "",
                    "date", hoursAgo(opened), "subject", x[2], "message", x[6], "status", x[3], "priority", x[4],
                    "admin", "", "attachment", "", "lastreply", hoursAgo(lastReply), "flag", "0", "service", "");
            t.put("tid", tid(t.get("id")));
            t.put("c", code(t.get("id")));
        }
        reply("1", "0", "Alex Morgan", "Hello John,\n\nWe are looking into it and will update you shortly.", 28);
        reply("1", "1", "", "It is still down, please hurry.", 2);
        reply("3", "0", "Sam Taylor", "Yes, every VPS plan includes daily backups.", 48);
        reply("8", "0", "Alex Morgan", "A transfer usually takes five days.", 20);
        reply("8", "6", "", "Thanks, and the DNS records?", 1);
        add("notes", "ticketid", "1", "date", hoursAgo(27), "message", "Server web01 restarted, monitoring.", "admin", "Alex Morgan");
        add("notes", "ticketid", "1", "date", hoursAgo(26), "message", "Customer is on the Starter Hosting plan.", "admin", "Sam Taylor");
        add("notes", "ticketid", "4", "date", hoursAgo(60), "message", "Waiting for the certificate to be issued.", "admin", "Sam Taylor");

        add("predefcats", "parentid", "0", "name", "General");
        add("predefcats", "parentid", "1", "name", "Greetings");
        add("predefcats", "parentid", "0", "name", "Billing");
        add("predefcats", "parentid", "3", "name", "Payments");
        add("predefcats", "parentid", "4", "name", "Card payments");
        add("predefreplies", "catid", "1", "name", "Thanks for contacting us", "reply", "Thank you for contacting us. We will get back to you shortly.");
        add("predefreplies", "catid", "2", "name", "Hello", "reply", "Hello,\n\nThank you for your message.");
        add("predefreplies", "catid", "2", "name", "Goodbye", "reply", "Have a nice day!");
        add("predefreplies", "catid", "3", "name", "Invoice explained", "reply", "Your invoice covers the next billing period of your services.");
        add("predefreplies", "catid", "4", "name", "Payment received", "reply", "We have received your payment, thank you.");
        add("predefreplies", "catid", "5", "name", "Card declined", "reply", "Your card was declined. Please use another payment method.");
        add("predefreplies", "catid", "0", "name", "Please wait", "reply", "Please allow us a little more time to investigate.");
    }

    static String tid(String id) {
        return String.valueOf(410000 + Integer.parseInt(id) * 17);
    }

    /** A ticket's "c" key. */
    static String code(String id) {
        return String.format("%08x", (Integer.parseInt(id) * 2654435761L) & 0xffffffffL);
    }

    private void reply(String ticketId, String userId, String admin, String message, int hoursAgo) {
        Map<String, String> t = find("tickets", ticketId);
        boolean client = !userId.equals("0");
        add("replies", "ticketid", ticketId, "userid", userId, "name", client ? t.get("name") : "", "email", client ? t.get("email") : "",
                "date", hoursAgo(hoursAgo), "message", message, "admin", admin, "attachment", "");
    }

    private void seedHome() {
        add("promotions", "code", "WELCOME10", "type", "Percentage", "recurring", "1", "value", "10.00", "cycles", "",
                "appliesto", "1,2", "requires", "", "requiresexisting", "0", "expirationdate", NO_DATE, "maxuses", "0", "uses", "4",
                "applyonce", "0", "newsignups", "1", "existingclient", "0", "onceperclient", "1", "recurfor", "0");
        add("promotions", "code", "FIVEOFF", "type", "Fixed Amount", "recurring", "0", "value", "5.00", "cycles", "Monthly,Annually",
                "appliesto", "", "requires", "", "requiresexisting", "0", "expirationdate", NO_DATE, "maxuses", "100", "uses", "12",
                "applyonce", "1", "newsignups", "0", "existingclient", "0", "onceperclient", "0", "recurfor", "0");
        add("promotions", "code", "SUMMER25", "type", "Percentage", "recurring", "1", "value", "25.00", "cycles", "Annually",
                "appliesto", "3", "requires", "", "requiresexisting", "0", "expirationdate", day(60), "maxuses", "50", "uses", "0",
                "applyonce", "0", "newsignups", "0", "existingclient", "1", "onceperclient", "1", "recurfor", "3");
        add("promotions", "code", "FREESETUP", "type", "Free Setup", "recurring", "0", "value", "0.00", "cycles", "",
                "appliesto", "", "requires", "", "requiresexisting", "0", "expirationdate", day(-5), "maxuses", "", "uses", "7",
                "applyonce", "0", "newsignups", "0", "existingclient", "0", "onceperclient", "0", "recurfor", "0");

        String[] titles = {"Renew SSL certificate", "Call back client", "Check server backups", "Update price list", "Review fraud orders", "Send newsletter"};
        for (int k = 0; k < 36; k++) {
            String status = k < 26 ? "New" : k < 29 ? "Pending" : k < 32 ? "In Progress" : k < 34 ? "Completed" : "Postponed";
            add("todos", "date", day(-40 + k), "title", titles[k % 6] + " " + (k + 1), "description", "To-do item number " + (k + 1),
                    "admin", k % 2 == 0 ? "Alex Morgan" : "", "status", status, "duedate", k % 4 == 3 ? NO_DATE : day(-10 + k));
        }

        String[] what = {"Client Logged In - User ID: %d", "Invoice Created - Invoice ID: %d", "Order Accepted - Order ID: %d",
                "Updated Client Profile - User ID: %d", "Ticket Reply Added - Ticket ID: %d", "Service Suspended - Service ID: %d"};
        for (int k = 30; k >= 1; k--) {
            add("activity", "userid", k % 6 == 0 ? String.valueOf(k % 30 + 1) : "0", "date", hoursAgo(k * 7),
                    "description", String.format(what[k % 6], k), "username", k % 3 == 0 ? "System" : k % 2 == 0 ? "support" : "admin",
                    "ipaddress", "192.0.2." + (k + 1));
        }

        String[][] tpl = {{"general", "Client Signup Email", "Welcome to our service", "0"}, {"general", "Password Reset Confirmation", "Your password has been reset", "0"},
                {"general", "Order Confirmation", "Order Confirmation", "0"}, {"general", "Holiday Opening Hours", "Our holiday opening hours", "1"},
                {"product", "Hosting Account Welcome Email", "New Account Information", "0"}, {"product", "Service Suspension Notification", "Service Suspension Notification", "0"},
                {"product", "Service Unsuspension Notification", "Service Unsuspension Notification", "0"},
                {"invoice", "Invoice Created", "Customer Invoice", "0"}, {"invoice", "Invoice Payment Reminder", "Invoice Payment Reminder", "0"},
                {"invoice", "First Invoice Overdue Notice", "First Invoice Overdue Notice", "0"}, {"invoice", "Second Invoice Overdue Notice", "Second Invoice Overdue Notice", "0"},
                {"invoice", "Third Invoice Overdue Notice", "Third Invoice Overdue Notice", "0"}, {"invoice", "Invoice Payment Confirmation", "Invoice Payment Confirmation", "0"}};
        for (String[] x : tpl) add("emailtemplates", "type", x[0], "name", x[1], "subject", x[2], "custom", x[3]);
    }
}

// Stand-in for the app's servers, which can't be had: the voting server (voter registration, votes,
// voting results, the supporter count) as a small working replacement that keeps what it is sent, and
// plain stand-ins for the promo-code server (always refuses) and the ad server (serves no ad).
// It runs on this machine only (127.0.0.1, a free port); the system property goalist.servers, read
// where the app opens its server URLs (AppUtils.openUrlConnection), points the app at it.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class AppServers {

    /** A registered voter: the voting power the server grants and the votes per module id. */
    private static class Voter {
        final String email;
        int power;
        final Map<Integer, Integer> votes = new TreeMap<>();

        Voter(String email) {
            this.email = email;
        }

        int votesLeft() {
            int used = 0;
            for (int n : votes.values()) used += n;
            return power - used;
        }
    }

    private final Map<String, Voter> voters = new LinkedHashMap<>();
    private final HttpServer server;

    private AppServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a fresh set of servers on a free loopback port. */
    public static AppServers start() throws IOException {
        return new AppServers();
    }

    /** The address that goalist.servers takes, e.g. http://127.0.0.1:41234. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange.getRequestBody());
        String reply;
        synchronized (voters) {
            if (path.endsWith("/gvs_register_voter.php")) reply = register(form);
            else if (path.endsWith("/gvs_save_vote.php")) reply = saveVote(form);
            else if (path.endsWith("/get_user_voting_data.php")) reply = userVotingData(form);
            else if (path.endsWith("/get_voting_data.php")) reply = votingResults();
            else if (path.endsWith("/nr_of_supporters.php")) reply = "" + voters.size();
            else if (path.endsWith("/promo_code.php")) reply = "ERROR|10007";
            else if (path.endsWith("/re.php")) reply = "";
            else reply = null;
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** email, name, data (the purchase history) give OK|voterId|power, or ERROR|10008 for a known email. */
    private String register(Map<String, String> form) {
        String email = form.get("email");
        if (email == null || form.get("name") == null) return "ERROR|10001";
        for (Voter voter : voters.values())
            if (voter.email.equalsIgnoreCase(email)) return "ERROR|10008";
        Voter voter = new Voter(email);
        voter.power = powerOf(form.get("data"));
        String id = UUID.randomUUID().toString();
        voters.put(id, voter);
        return "OK|" + id + "|" + voter.power;
    }

    /** voterUUID, moduleID, nrVotes set the voter's votes for the module: OK|votesForModule|votesLeft. */
    private String saveVote(Map<String, String> form) {
        Voter voter = voters.get(form.get("voterUUID"));
        if (voter == null) return "ERROR|UNKNOWN_VOTER";
        int module, votes;
        try {
            module = Integer.parseInt(form.get("moduleID"));
            votes = Integer.parseInt(form.get("nrVotes"));
        } catch (RuntimeException e) {
            return "ERROR|BAD_INPUT";
        }
        Integer before = voter.votes.get(module);
        if (votes < 0 || votes - (before == null ? 0 : before) > voter.votesLeft()) return "ERROR|NOT_ENOUGH_VOTES";
        voter.votes.put(module, votes);
        return "OK|" + votes + "|" + voter.votesLeft();
    }

    /** POWER|n||POWER_LEFT|n||moduleId|votes... for the voter, the power renewed from the data sent. */
    private String userVotingData(Map<String, String> form) {
        Voter voter = voters.get(form.get("voterUUID"));
        if (voter == null) return "";
        voter.power = powerOf(form.get("data"));
        StringBuilder reply = new StringBuilder("POWER|" + voter.power + "||POWER_LEFT|" + voter.votesLeft());
        for (Map.Entry<Integer, Integer> entry : voter.votes.entrySet())
            reply.append("||").append(entry.getKey()).append('|').append(entry.getValue());
        return reply.toString();
    }

    /** moduleId|totalVotes for each module that holds votes, "||" between them. */
    private String votingResults() {
        Map<Integer, Integer> totals = new TreeMap<>();
        for (Voter voter : voters.values())
            for (Map.Entry<Integer, Integer> entry : voter.votes.entrySet())
                totals.merge(entry.getKey(), entry.getValue(), Integer::sum);
        StringBuilder reply = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : totals.entrySet()) {
            if (entry.getValue() <= 0) continue;
            if (reply.length() > 0) reply.append("||");
            reply.append(entry.getKey()).append('|').append(entry.getValue());
        }
        return reply.toString();
    }

    /**
     * The purchase history holds "levelCode|type|expiry|SUBSCRIBED" entries, "||" between them;
     * each subscribed level gives 100 votes per level number (code 206 is level 2: 200 votes).
     */
    private static int powerOf(String data) {
        int power = 0;
        if (data == null) return power;
        for (String entry : decode(data).split("\\|\\|")) {
            String[] fields = entry.split("\\|");
            if (fields.length == 4 && fields[3].equals("SUBSCRIBED") && fields[0].matches("\\d+"))
                power += Integer.parseInt(fields[0]) / 100 * 100;
        }
        return power;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}

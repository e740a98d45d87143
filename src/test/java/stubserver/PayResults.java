package stubserver;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * For tests only: the stand-in server always answers a CMBC pay result query (cmbc/payRet) unpaid;
 * this makes it answer the given codes in turn, the last one from then on (10000 paid, 31004 still
 * waiting for the customer).
 */
public final class PayResults {

    public static void answer(StubServer server, Integer... codes) {
        Deque<Integer> left = new ArrayDeque<>(Arrays.asList(codes));
        server.route("/pay/finance/cmbc/payRet", r -> {
            int code = left.size() > 1 ? left.poll() : left.peek();
            return StubServer.coded(code == 10000, code, "", null);
        });
    }
}

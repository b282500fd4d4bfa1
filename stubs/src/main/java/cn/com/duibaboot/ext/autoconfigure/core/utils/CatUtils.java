// Stand-in for the maker's CAT helper (boot ext core utils, not served by any registry): runs a callable
// inside a CAT transaction of the given type and name, handing on to the served cat-client. Where the
// CAT client cannot load (its own dependencies absent from the classpath), the callable still runs,
// without a transaction.
package cn.com.duibaboot.ext.autoconfigure.core.utils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import java.util.concurrent.Callable;

public final class CatUtils {

    private CatUtils() {
    }

    /** The callable's result; what it throws is recorded on the transaction and thrown on. */
    public static <T> T executeInCatTransaction(Callable<T> callable, String type, String name) throws Throwable {
        Transaction transaction;
        try {
            transaction = Cat.newTransaction(type, name);
        } catch (LinkageError e) {
            return callable.call();
        }
        try {
            T result = callable.call();
            transaction.setStatus(Transaction.SUCCESS);
            return result;
        } catch (Throwable e) {
            transaction.setStatus(e);
            throw e;
        } finally {
            transaction.complete();
        }
    }
}

/*
 * Runs after a store purchase or a power-account refresh: it asks BillingRepository for the user,
 * stores that user in CurrentUserProvider, then posts events so screens refresh and, after a
 * verified purchase, the purchase can be finished. Nothing happens without a signed-in user, and a
 * failure is only logged, so no event is posted.
 */
package com.mingle.twine.net.jobs;

import android.util.Log;

import com.mingle.twine.data.BillingRepository;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.models.IapTransaction;
import com.mingle.twine.models.User;
import com.mingle.twine.models.eventbus.ConsumeAfterPurchaseEvent;
import com.mingle.twine.models.eventbus.UserPowerAccountUpdatedEvent;
import com.mingle.twine.models.eventbus.UserReloadedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Verifies a store purchase with the server and takes the user the server answers. Without a
 * transaction it reloads the user, whose power account the store may have renewed.
 */
public class IapProcessJob {
    private static final String TAG = "IapProcessJob";

    public static void schedule(IapTransaction transaction) {
        User user = CurrentUserProvider.getInstance().getUser();
        if (user == null) {
            return;
        }
        if (transaction == null) {
            BillingRepository.getInstance().reloadUser(user.getId()).subscribe(reloaded -> {
                CurrentUserProvider.getInstance().setUser(reloaded);
                EventBus.getDefault().post(new UserReloadedEvent());
                EventBus.getDefault().post(new UserPowerAccountUpdatedEvent());
            }, e -> Log.w(TAG, "user reload failed", e));
        } else {
            BillingRepository.getInstance().verifyPurchase(transaction).subscribe(verified -> {
                // The user is stored before the events go out, so subscribers reading
                // CurrentUserProvider see the verified one.
                CurrentUserProvider.getInstance().setUser(verified);
                EventBus.getDefault().post(new UserPowerAccountUpdatedEvent());
                // Posted after the power account event; the token and the flag come from the
                // transaction passed in, not from the server's answer.
                EventBus.getDefault().post(new ConsumeAfterPurchaseEvent(transaction.getPurchaseToken(),
                        "one_time".equals(transaction.getPurchaseType())));
            }, e -> Log.w(TAG, "purchase verification failed", e));
        }
    }
}

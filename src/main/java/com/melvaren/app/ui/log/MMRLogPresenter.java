package com.melvaren.app.ui.log;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.MMRLog;
import com.melvaren.lib.modservice.provider.LogQueryProvider;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Backs MMRLogListActivity: reads the operation log through LogQueryProvider and hands the
 * records of the asked time range to the view.
 */
public final class MMRLogPresenter extends AbsPresenter {

    private final View view;

    public MMRLogPresenter(View view) {
        super(view);
        this.view = view;
    }

    /**
     * Both bounds are in seconds and inclusive. The provider is asked for every record (offset
     * 0, no limit), newest first.
     */
    public final void queryLog(final int beginTime, final int endTime) {
        new LogQueryProvider(mContext).getMMRLogs(0, 0).subscribe(new Consumer<List<MMRLog>>() {
            @Override
            public void accept(List<MMRLog> logs) {
                List<MMRLog> result = new ArrayList<>();
                for (MMRLog log : logs) {
                    if (log.time >= beginTime && log.time <= endTime) {
                        result.add(log);
                    }
                }
                view.showLogs(result);
            }
        });
    }

    public interface View extends BaseView {
        void showLogs(List<MMRLog> logList);
    }
}

/*
 * Loads type-1 manifests within a time range for one operator and hands them to a
 * ManifestArrayView as an array. The query runs through ProductLocalSaver against the
 * ServiceManager's ManifestService, and its result is emitted into an Observable composed with
 * applySchedulers. Subscriptions are held in a CompositeDisposable that onDestroyView clears.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.ManifestArrayView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IMemberDetailPresenter;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modservice.ProductLocalSaver;

public class MemberDetailPresenter extends AbsPresenter implements IMemberDetailPresenter {

    private ManifestArrayView mView;
    private CompositeDisposable mDisposable;

    public MemberDetailPresenter(@NonNull ManifestArrayView view) {
        super(view);
        mView = view;
        mDisposable = new CompositeDisposable();
    }

    /**
     * 加载售货详情
     *
     * @param beginTime  开始时间
     * @param endTime    结束时间
     * @param operatorId 售货员ID
     */
    @Override
    public void loadMemberDetailManifest(long beginTime, long endTime, long operatorId) {
        // The array is emitted from inside localRun, so the subscriber receives it only when
        // ProductLocalSaver invokes the runner; the same array is also returned to the saver.
        mDisposable.add(Observable.create(new ObservableOnSubscribe<Manifest[]>() {
            @Override
            public void subscribe(ObservableEmitter<Manifest[]> e) throws Exception {
                new ProductLocalSaver<Manifest[]>(mContext).runLocal(new ProductLocalSaver.ProductLocalRunner<Manifest[]>() {
                    @Override
                    public Manifest[] localRun(ServiceManager serviceManager) {
                        ManifestService manifestService = serviceManager.getManifestService();
                        ManifestCondition condition = new ManifestCondition();
                        // The three arguments go straight into a fresh condition restricted to
                        // type 1, and getAllManifests is called with -1 for its first two
                        // arguments.
                        condition.beginDateTime = beginTime;
                        condition.endDateTime = endTime;
                        condition.operatorId = operatorId;
                        condition.manifestTypes = new int[]{1};
                        Manifest[] manifestsInfo = manifestService.getAllManifests(-1, -1, condition);
                        e.onNext(manifestsInfo);
                        return manifestsInfo;
                    }
                });
            }
        }).compose(applySchedulers())
                .subscribe(new Consumer<Manifest[]>() {
                               @Override
                               public void accept(Manifest[] manifests) throws Exception {
                                   if (mView != null) {
                                       mView.showManifests(manifests);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A failure still hands the view an array, an empty one, instead
                                // of an error.
                                if (mView != null) {
                                    mView.showManifests(new Manifest[0]);
                                }
                            }
                        }));
    }

    @Override
    public void onDestroyView() {
        // Clearing disposes a pending query so that showManifests is not called after teardown;
        // mView itself is not nulled here.
        mDisposable.clear();
        super.onDestroyView();
    }
}

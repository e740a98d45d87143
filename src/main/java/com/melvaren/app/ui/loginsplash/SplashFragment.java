package com.melvaren.app.ui.loginsplash;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.res.common.AppResources;

/**
 * 引导页面：一张图片和三行说明（由 SplashFragmentAdapter 按页创建）
 */
public class SplashFragment extends Fragment {

    public static SplashFragment newInstance(int imageRes, String title1, String title2, String title3) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putInt("extra.imageRes", imageRes);
        args.putString("extra.title1", title1);
        args.putString("extra.title2", title2);
        args.putString("extra.title3", title3);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_splash, container, false);
        Bundle args = getArguments();
        ((ImageView) view.findViewById(AppResources.IdRes.splash_image_iv)).setImageResource(args.getInt("extra.imageRes"));
        ((TextView) view.findViewById(AppResources.IdRes.splash_title1_tv)).setText(args.getString("extra.title1"));
        ((TextView) view.findViewById(AppResources.IdRes.splash_title2_tv)).setText(args.getString("extra.title2"));
        ((TextView) view.findViewById(AppResources.IdRes.splash_title3_tv)).setText(args.getString("extra.title3"));
        return view;
    }
}

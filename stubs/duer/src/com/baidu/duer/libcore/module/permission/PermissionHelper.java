// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.libcore.module.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * 运行时权限：已授予时直接回调 onSucceed；否则在 FragmentActivity 上用一个无界面的 Fragment 申请，
 * 按用户的选择回调 onSucceed 或 onFailed。
 */
public class PermissionHelper {
    private static final String TAG = "duer_permission";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onSucceed();

        void onFailed();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param rationale 需要向用户说明时显示的字符串资源
     */
    public static void requestPermission(Context context, int requestCode, String[] permissions,
                                         int rationale, final Listener listener) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= hasPermission(context, permission);
        }
        if (granted || !(context instanceof FragmentActivity)) {
            final boolean result = granted;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        listener.onSucceed();
                    } else {
                        listener.onFailed();
                    }
                }
            });
            return;
        }
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        args.putInt("code", requestCode);
        args.putStringArray("permissions", permissions);
        args.putInt("rationale", rationale);
        fragment.setArguments(args);
        fragment.listener = listener;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG).commitAllowingStateLoss();
    }

    /** 申请权限并接收结果 */
    public static class RequestFragment extends Fragment {
        Listener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] permissions = getArguments().getStringArray("permissions");
            for (String permission : permissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    Toast.makeText(getContext(), getArguments().getInt("rationale"), Toast.LENGTH_LONG).show();
                    break;
                }
            }
            requestPermissions(permissions, getArguments().getInt("code"));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (listener != null) {
                if (granted) {
                    listener.onSucceed();
                } else {
                    listener.onFailed();
                }
            }
        }
    }
}

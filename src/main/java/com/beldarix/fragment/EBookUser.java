/*
 * Shows the user-centre page: the account name and the feedback, settings, share, switch-account
 * and login entries, each wired to an activity, the share action or a dialog. onCreateView finds
 * the views, builds the switch-account dialog with this fragment as its listener, then attaches
 * the click handlers. The shared immediateLogin flag records which entry opened the dialog, and
 * onConfirm uses it to choose between a plain login and an account switch. onResume refreshes the
 * name, text size and visibility from saved preferences, and onHiddenChanged requests the menu
 * when no share data is cached.
 */
package com.beldarix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.FeedBackActivity;
import com.beldarix.activity.LoginActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpTopMenu;
import com.beldarix.utils.InternetUtil;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.view.MyToast;
import com.beldarix.view.SwitchAccountNumDialog;

import java.util.ArrayList;

public class EBookUser extends Fragment implements SwitchAccountNumDialog.DialogListener {
    private View rootView;
    private EBookActivity activity;
    private RelativeLayout layoutFeedback;
    private RelativeLayout layoutSetting;
    private RelativeLayout layoutShare;
    private RelativeLayout layoutSwitchAccount;
    private RelativeLayout layoutMore;
    private ImageView backButton;
    private TextView userName;
    private String accountName;
    private View divider1;
    private View divider2;
    private HttpTopMenu httpTopMenu;
    private SwitchAccountNumDialog switchDialog;
    /**
     * True when the dialog was opened by the login button and false when it was opened by the
     * switch-account row; onConfirm reads it.
     */
    private boolean immediateLogin = false;
    private TextView loginButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	activity = (EBookActivity)getActivity();
        rootView = inflater.inflate(ResourceUtil.getLayoutId(activity, "ebook_mine_head"), container, false);
        initViews();
        initDialog();
        setListeners();
        return rootView;
    }
    private void initViews(){
        loginButton = (TextView)rootView.findViewById(ResourceUtil.getIdResId(activity,"tvImmLogin"));
    	layoutFeedback = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdResId(activity,"layout1"));
    	layoutSetting = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdResId(activity,"layout2"));
    	layoutShare = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdResId(activity,"layout3"));
    	layoutSwitchAccount = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdResId(activity,"layout4"));
    	layoutMore = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdResId(activity, "layout6"));
    	userName = (TextView)rootView.findViewById(ResourceUtil.getIdResId(activity,"uesr_name"));
    	divider1 = rootView.findViewById(ResourceUtil.getIdResId(activity,"view3"));
    	divider2 = rootView.findViewById(ResourceUtil.getIdResId(activity,"view6"));
    	backButton = (ImageView)rootView.findViewById(ResourceUtil.getIdResId(activity,"back"));
    }
    private void initDialog(){
        // Sets the host activity's mainLoaded flag; onHiddenChanged sets it again each time this
        // fragment is shown.
        activity.mainLoaded = true;
        httpTopMenu = new HttpTopMenu(activity);
        switchDialog = new SwitchAccountNumDialog(activity);
        switchDialog.setDialogListener(this);
    }
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by showing the bookSelect fragment and updating the menu colors to
                // match.
                activity.showFragment(EBookActivity.menuType.bookSelect);
                activity.updateMenuColors(EBookActivity.menuType.bookSelect);
            }
        });
    	layoutFeedback.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                // Feedback opens for logged-in users or guests; anyone else gets a toast and a
                // statistics event.
                boolean login=SharedPreferencesUtils.getLogin(activity);
                if (login||SharedPreferencesUtils.getYouke(activity)) {
                    Intent i = new Intent(activity,FeedBackActivity.class);
                    startActivity(i);
                }else{
                    MyToast.show(activity, "请登录", 200);
                    StatisticUtil.sendEvent(activity, StatisticUtil.feedBack, "意见反馈");
                }
    		}
    	});
    	layoutSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity,SettingActivity.class);
				startActivity(i);
			}
		});
    	layoutShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Sharing happens only when share data is cached and getNetworkType returns a
                // value other than 0.
                int net= InternetUtil.getNetworkType(activity);
                Share share=SharedPreferencesUtils.getShare(activity);
                if(share!=null&&net!=0){
                    activity.shareContent(share.getTitle(),share.getImgurl(),
                            share.getIntro(),share.getUrl(),activity);
                }
			}
		});
    	layoutSwitchAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                immediateLogin = false;
				switchDialog.show();
			}
		});
    	userName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title comes from the "logins" string; type is empty when logged in and
				// "EBookUser" otherwise.
				Intent i = new Intent(activity, LoginActivity.class);
                i.putExtra("atyTitle", activity.getResources().getString(ResourceUtil.getStringId(activity, "logins")));
                boolean login = SharedPreferencesUtils.getLogin(activity);
                if(login)
                    i.putExtra("type", "");
                else
                    i.putExtra("type", "EBookUser");
				startActivity(i);
			}
		});
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                immediateLogin = true;
                switchDialog.show();
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	@Override
	public void onConfirm() {
		// Both branches start LoginActivity; they differ in title, the isYouke extra and whether
		// the switch-user flag is stored. The dialog is dismissed after either one.
		if(immediateLogin){
			loginImmediately();
		}else{
			switchAccount();
		}
		switchDialog.dismiss();
	}
	@Override
	public void onCancel() {
		switchDialog.dismiss();
	}

	private void loginImmediately(){
        boolean isYouke = SharedPreferencesUtils.getYouke(activity);
            Intent i = new Intent(activity, LoginActivity.class);
            i.putExtra("type", "");
            i.putExtra("atyTitle", activity.getString(ResourceUtil.getStringId(activity, "login")));
            // The guest status read above is passed along as the isYouke extra.
            i.putExtra("isYouke", isYouke);
            startActivity(i);
            StatisticUtil.sendEvent(activity, StatisticUtil.switchAccount, "立即登录");
	}
	private void switchAccount(){
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra("type", "");
		i.putExtra("atyTitle", activity.getString(ResourceUtil.getStringId(activity, "switch_acc_num")));
		startActivity(i);
		// The switch-user flag is stored after the login screen has been started.
		SharedPreferencesUtils.setNorSwitchUser(activity, true);
		StatisticUtil.sendEvent(activity, StatisticUtil.switchAccount, "切换账号");
	}

    @Override
    public void onResume() {
        super.onResume();
        boolean youke = SharedPreferencesUtils.getYouke(activity);
        accountName = SharedPreferencesUtils.getName(activity);
        // A saved name replaces the default text and turns off the name click, so the name opens
        // the login screen only while no name is stored; the larger logged-in text size is used
        // only for accounts that are not guests.
        if(!Strings.isEmpty(accountName)){
            userName.setText(accountName);
            userName.setClickable(false);
        }
        if(!Strings.isEmpty(accountName)&&!youke){
            float size = getResources().getDimensionPixelSize(ResourceUtil.getDimenId(activity, "user_name_login_size"));
            userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        boolean login = SharedPreferencesUtils.getLogin(activity);
        // The switch-account row and its dividers are shown only for logged-in users who are not
        // guests, and this method never hides them again.
        if(!youke&&login){
            layoutSwitchAccount.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
        }
        // The login button is hidden for logged-in users who are not guests; other states leave
        // its visibility unchanged.
        if(!youke&&(login|!login)){
            if(login){
                loginButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the page is shown with no share data cached, the default menu is requested;
        // only the newMenu text from the result is used, shown as a toast.
        if(!hidden){
            activity.mainLoaded = true;
            Share share=SharedPreferencesUtils.getShare(activity);
            if(share==null)
                httpTopMenu.loadTopMenu(new HttpListener.topMenuListener() {
                    @Override
                    public void onResult(ArrayList<TopMenu> topMenus, String newMenu) {
                        if(topMenus!=null&&topMenus.size()>0){
                        }
                        if(newMenu!=null&&newMenu.length()>0) {
                            MyToast.show(activity, newMenu, 200);
                        }
                    }

                    @Override
                    public void onError(String s) {

                    }
                },"MENU_TYPE");
        }
    }
}

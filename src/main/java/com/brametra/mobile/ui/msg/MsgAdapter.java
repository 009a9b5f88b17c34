/*
 * Backs a message list view. Each message's type string is sorted into a row kind from 3 to 8, and
 * getView inflates a matching layout and caches a view holder in the row's tag so recycled rows
 * skip the view lookups. For row kinds 4 to 8, a bind method then fills that holder from the
 * message. Row buttons report back by list position: most go to the MessageActionListener, the
 * notice delete button sends a Handler message, and health notices start HealthRecordActivity. The
 * holder fields are shared across the whole adapter, so each bind method depends on getView having
 * just set the holder of its kind.
 */
package com.brametra.mobile.ui.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.graphics.views.AnimatedView;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.health.HealthRecordActivity;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.helper.ImageLoader;
import org.app.date.DateUtils;
import org.app.base.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息适配器
 */
@SuppressLint("SimpleDateFormat")
public class MsgAdapter extends BaseAdapter {
	/**
	 * The list every method reads. It is public and getMessages returns this same object, so
	 * changes made outside the adapter only show once refresh is called.
	 */
	public List<ShareMsg> messages = new ArrayList<ShareMsg>();
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Reassigned by every getInstance call, so it only ever holds the adapter built last.
	 */
	private static MsgAdapter instance;
	/**
	 * The holders below hold whichever holder getView fetched or built last for their kind. They
	 * are valid only during the bind call that follows.
	 */
	private DeviceConfirmHolder deviceHolder;
	private MusicHolder musicHolder;
	private HealthConfirmHolder healthHolder;
	private NoticeHolder noticeHolder;
	private HealthNoticeHolder healthNoticeHolder;
	private InviteHolder inviteHolder;
	/**
	 * May stay null; every click handler checks it before calling, so clicks do nothing until
	 * setListener is called.
	 */
	private MessageActionListener listener;
	/**
	 * Used only by the notice delete click, which posts message 1001 to it.
	 */
	private Handler handler;
	/**
	 * One blinking animation shared by every device-confirm row; each bind restarts it on that
	 * row's button background.
	 */
	private AnimationSet animAlphaBrink = null;

	/**
	 * Always builds a new adapter with an empty list, replacing the static instance rather than
	 * reusing it.
	 */
	public static MsgAdapter getInstance(Context context, Handler handler) {
		instance = new MsgAdapter(context, handler);
		return instance;
	}

	protected MsgAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The alpha goes from 0 to 1 over 1000 ms and repeats forever. With the default restart
		// mode it jumps back to transparent each cycle, which gives the blink.
		this.animAlphaBrink = new AnimationSet(true);
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setRepeatCount(Animation.INFINITE);
		alphaAnim.setDuration(1000);
		this.animAlphaBrink.addAnimation(alphaAnim);
	}

	public void setListener(MessageActionListener listener) {
		this.listener = listener;
	}

	/**
	 * 添加消息列表
	 */
	public void addMessages(List<ShareMsg> source) {
		// Null or empty input adds nothing, and the listed messages stay.
		if (source == null || source.size() == 0) {
			LogManager.error("MsgAdapter", "addAll() 设置添加到消息列表的集合为空!");
		} else {
			this.messages.addAll(source);
			refresh();
		}
	}

	/**
	 * 设置消息列表，并刷新操作
	 */
	public void setMessages(List<ShareMsg> source) {
		// Null or empty input replaces the list with a new empty one, and the list view is told.
		if (source == null || source.size() == 0) {
			LogManager.error("MsgAdapter", "addAll() 设置到消息列表的消息集合为空!");
			// Swaps in a new list object. Any list taken earlier from getMessages keeps its old
			// contents, whereas the non-empty branch changes that same object in place.
			this.messages = new ArrayList<ShareMsg>();
			refresh();
		} else {
			// Clears before adding, so the result equals the source instead of being appended to
			// it.
			messages.clear();
			messages.addAll(source);
			refresh();
		}
	}

	/**
	 * 清空消息列表
	 */
	public void clear() {
		messages.clear();
		refresh();
	}

	/**
	 * 刷新适配器
	 */
	public void refresh() {
		// Makes the list view call getCount and getView again; each public change to the list ends
		// here.
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// The null check guards a public field that callers can set to null.
		return messages == null ? 0 : messages.size();
	}

	public Object getItem(int position) {
		return getMessage(position);
	}

	/**
	 * Returns null for a position at or past the end. A negative position still throws from
	 * ArrayList.get.
	 */
	public ShareMsg getMessage(int position) {
		return (messages == null || position >= messages.size()) ? null
				: messages.get(position);
	}

	/**
	 * Every row reports id 0, so rows cannot be told apart by id.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public List<ShareMsg> getMessages() {
		return this.messages;
	}

	/**
	 * Reads the list without a bounds check. A null entry gives kind 0, which no inflate branch in
	 * getView handles.
	 */
	public int getItemViewType(int position) {
		int type = 0;
		ShareMsg msg = messages.get(position);
		if (msg != null) {
			type = getMessageViewType(msg);
		}
		return type;
	}

	/**
	 * msg.type must be non-null, because equals is called on it first. Each known string maps to
	 * one row kind, for example "bp.confirm" gives 4 and "user.join_home" gives 8.
	 */
	private int getMessageViewType(ShareMsg msg) {
		// 未知类型按通知消息显示
		int type = 6;
		if (msg.type.equals("song")) {
			// 歌曲类型消息
			type = 3;
		} else if (msg.type.equals("bp.confirm")
				|| msg.type.equals("step.confirm")
				|| msg.type.equals("weight.confirm")
				|| msg.type.equals("temp.confirm")
				|| msg.type.equals("blood.confirm")) {
			// 健康同步类型消息
			type = 4;
		} else if (msg.type.equals("wise.req")
				|| msg.type.equals("10")
				|| msg.type.equals("sos")) {
			// 设备待确认类型消息
			type = 5;
		} else if (msg.type.equals("sos.user_bind")
				|| msg.type.equals("sos.user_unbind")
				|| msg.type.equals("vol.low")
				|| msg.type.equals("low_v")
				|| msg.type.equals("dev_msg")
				|| msg.type.equals("user_msg")
				|| msg.type.equals("security_state_msg")
				|| msg.type.equals("system")) {
			// Same value as the default; listing these types only keeps them from being logged as
			// unknown.
			type = 6;
		} else if (msg.type.equals("weight.notify")
				|| msg.type.equals("temp.notify")
				|| msg.type.equals("bp.notify")
				|| msg.type.equals("blood.notify")) {
			type = 7;
		} else if (msg.type.equals("user.join_home")) {
			type = 8;
		} else {
			LogManager.error("MsgAdapter", "getItemViewType() 未知的消息类型="
					+ msg.toString());
		}
		return type;
	}

	/**
	 * Must stay above the largest kind returned (8), since the list view only accepts kinds in the
	 * range 0 to count minus 1.
	 */
	public int getViewTypeCount() {
		return 9;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		// A new row inflates the layout for its kind and stores the holder in the tag. A recycled
		// row comes back only for the same kind, so the casts in the else branch match.
		if (view == null) {
			switch (type) {
			case 3:
				view = inflater.inflate(R.layout.share_music_msg, null);
				musicHolder = createMusicHolder(view);
				view.setTag(musicHolder);
				break;
			case 4:
				view = inflater.inflate(R.layout.health_confirm_msg, null);
				healthHolder = createHealthConfirmHolder(view);
				view.setTag(healthHolder);
				break;
			case 5:
				view = inflater.inflate(R.layout.new_dev_confirm_msg, null);
				deviceHolder = createDeviceConfirmHolder(view);
				view.setTag(deviceHolder);
				break;
			case 6:
				view = inflater.inflate(R.layout.notice_msg, null);
				noticeHolder = createNoticeHolder(view);
				view.setTag(noticeHolder);
				break;
			case 7:
				view = inflater.inflate(R.layout.health_notice_msg, null);
				healthNoticeHolder = createHealthNoticeHolder(view);
				view.setTag(healthNoticeHolder);
				break;
			case 8:
				view = inflater.inflate(R.layout.msg_user_invite, null);
				inviteHolder = createInviteHolder(view);
				view.setTag(inviteHolder);
				break;
			}
		} else {
			switch (type) {
			case 3:
				musicHolder = (MusicHolder) view.getTag();
				break;
			case 4:
				healthHolder = (HealthConfirmHolder) view.getTag();
				break;
			case 5:
				deviceHolder = (DeviceConfirmHolder) view.getTag();
				break;
			case 6:
				noticeHolder = (NoticeHolder) view.getTag();
				break;
			case 7:
				healthNoticeHolder = (HealthNoticeHolder) view.getTag();
				break;
			case 8:
				inviteHolder = (InviteHolder) view.getTag();
				break;
			}
		}

		// Binding runs after the holder switch because each bind method reads the holder field
		// that switch just set. Kind 3 gets a holder but no bind branch here.
		ShareMsg msg = messages.get(position);
		if (msg != null) {
			switch (type) {
			case 4:
				bindHealthConfirm(position, msg);
				break;
			case 5:
				bindDeviceConfirm(position, msg);
				break;
			case 6:
				bindNotice(position, msg);
				break;
			case 7:
				bindHealthNotice(position, msg);
				break;
			case 8:
				bindInvite(position, msg);
				break;
			}
		}
		return view;
	}

	/**
	 * Rebinds the time, icon, texts and both buttons on every call, so a recycled row drops what
	 * its previous message showed.
	 */
	private void bindInvite(final int position, ShareMsg msg) {
		String strTime = DateUtils.formatRelativeShort(DateUtils
				.parseDateAuto(msg.send_time));
		inviteHolder.timeText.setText(strTime);

		String user_icon = msg.src_user_icon;
		// A missing icon name, or the literal text "null" in any case, shows the built-in user
		// picture. Otherwise the server icon path and the name are joined, and the same picture is
		// the fallback.
		if (!TextUtils.isEmpty(user_icon)
				&& !user_icon.toLowerCase().equals("null")) {
			String url = AppConfig.SVR_ICON_PATH + user_icon;
			ImageLoader.loadImageWithFallback(inviteHolder.icon, url,
					R.drawable.msg_icon_user);
		} else {
			ImageLoader.loadImageResource(inviteHolder.icon,
					R.drawable.msg_icon_user);
		}
		inviteHolder.nameText.setText(msg.src_user_name);
		inviteHolder.titleText.setText("[家庭邀请]");
		inviteHolder.contentText.setText(msg.user_comment);

		// New listeners replace the old ones, so a recycled row reports its current position and
		// not the one it was first built for.
		inviteHolder.acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onInviteAccept(position);
				}
			}
		});

		inviteHolder.ignoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onInviteIgnore(position);
				}
			}
		});
	}

	/**
	 * Fills cache_time once, from the send time; after that, rows keep the value they already
	 * have.
	 */
	private void bindHealthConfirm(final int position, final ShareMsg msg) {
		Date date = DateUtils.parseDateAuto(msg.send_time);
		String strDate = DateUtils.formatDate(date, 1);
		// A value below 1 means not yet set. parseCacheTime returns 0 on a parse failure, so a
		// failed parse is tried again on the next bind.
		if (msg.cache_time < 1) {
			msg.cache_time = parseCacheTime(strDate);
		}

		String strTime = DateUtils.formatRelativeShort(date);
		if (strTime != null) {
			healthHolder.timeText.setText(strTime);
		}
		ImageLoader.loadImageResource(healthHolder.icon,
				R.drawable.icon_user_message);
		healthHolder.nameText.setText(msg.title);

		// Only messages without json_data have their comment parsed by type. Otherwise the comment
		// is shown as it is, or blank.
		if (TextUtils.isEmpty(msg.json_data)) {
			if (msg.type.equals("bp.confirm")) {
				if (msg.user_comment != null) {
					// Expects at least four comma-separated parts and skips part 0. For
					// "a,72,120,80", parts 1 to 3 show as pulse 72, systolic 120 and diastolic 80.
					// String.split drops trailing empty parts, so "a,72,," has only two parts and
					// shows raw.
					String[] arrComment = msg.user_comment.split(",");
					if (arrComment.length >= 4) {
						healthHolder.contentText.setText("脉搏次数: "
								+ arrComment[1] + "\n收缩压: " + arrComment[2]
								+ "    舒张压: " + arrComment[3]);
					} else {
						healthHolder.contentText.setText(msg.user_comment);
					}
				} else {
					healthHolder.contentText.setText("");
				}
			} else if (msg.type.equals("weight.confirm")) {
				if (msg.user_comment != null) {
					// Needs at least two parts. "x,65" shows "体重数据: 65 公斤", while a comment
					// without a comma is shown raw.
					String[] arrComment2 = msg.user_comment.split(",");
					if (arrComment2.length > 1) {
						healthHolder.contentText.setText("体重数据: "
								+ arrComment2[1] + " 公斤");
					} else {
						healthHolder.contentText.setText(msg.user_comment);
					}
				} else {
					healthHolder.contentText.setText("");
				}
			} else if (msg.type.equals("temp.confirm")) {
				// 体温
				if (msg.user_comment != null) {
					healthHolder.contentText.setText(msg.user_comment);
				} else {
					healthHolder.contentText.setText("");
				}
			} else if (msg.type.equals("blood.confirm")) {
				if (msg.user_comment != null) {
					healthHolder.contentText.setText(msg.user_comment);
				} else {
					healthHolder.contentText.setText("");
				}
			}
		} else if (!TextUtils.isEmpty(msg.user_comment)) {
			healthHolder.contentText.setText(msg.user_comment);
		} else {
			healthHolder.contentText.setText("");
		}

		// The accept click picks a callback by message type. "step.confirm" rows map to kind 4 but
		// match no branch here, so their click calls nothing.
		healthHolder.buttonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					if (msg.type.equals("bp.confirm")) {
						listener.onBpAccept(position);
					} else if (msg.type.equals("weight.confirm")) {
						listener.onWeightAccept(position);
					} else if (msg.type.equals("temp.confirm")) {
						listener.onTempAccept(position);
					} else if (msg.type.equals("blood.confirm")) {
						listener.onBloodAccept(position);
					}
				}
			}
		});

		// Same type dispatch as accept, calling the matching ignore callback.
		healthHolder.cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					if (msg.type.equals("bp.confirm")) {
						listener.onBpIgnore(position);
					} else if (msg.type.equals("weight.confirm")) {
						listener.onWeightIgnore(position);
					} else if (msg.type.equals("temp.confirm")) {
						listener.onTempIgnore(position);
					} else if (msg.type.equals("blood.confirm")) {
						listener.onBloodIgnore(position);
					}
				}
			}
		});
	}

	private void bindNotice(final int position, ShareMsg msg) {
		// The listener keeps the position it was given here; MsgClickListener checks it against
		// the list size again when clicked.
		noticeHolder.deleteButton.setOnClickListener(new MsgClickListener(
				position)); // 设置删除按钮点击事件

		// The delete button is hidden on every bind, after its listener has been set.
		noticeHolder.deleteButton.setVisibility(View.GONE);
		noticeHolder.deleteButton
				.setBackgroundResource(R.drawable.msg_cancel_btn_selector);
		noticeHolder.nameText.setText(msg.src_user_name);
		if (TextUtils.isEmpty(msg.src_user_name)) {
			noticeHolder.nameText.setVisibility(View.GONE);
		} else {
			noticeHolder.nameText.setVisibility(View.VISIBLE);
		}

		// With a sender name, the title is bracketed to set it apart from the name shown beside
		// it; without one, the name is hidden and the plain title is shown.
		if (!TextUtils.isEmpty(msg.src_user_name)) {
			noticeHolder.titleText.setText("[" + msg.title + "]");
		} else {
			noticeHolder.titleText.setText(msg.title);
		}
		// An empty desc falls back to user_comment, so the content line shows whichever is
		// present, desc first.
		String content = msg.desc;
		if (TextUtils.isEmpty(content)) {
			content = msg.user_comment;
		}
		noticeHolder.contentText.setText(content);
		noticeHolder.contentText.setVisibility(View.VISIBLE);
		String strTime = DateUtils.formatRelativeShort(DateUtils
				.parseDateAuto(msg.send_time));
		if (strTime != null) {
			noticeHolder.timeText.setText(strTime);
		}
		// Types not listed here, such as "system" and unknown ones, keep whatever icon the
		// recycled row last held.
		if (msg.type.equals("dev_msg")) {
			ImageLoader.loadImageResource(noticeHolder.icon,
					R.drawable.msg_icon_notice);
		} else if (msg.type.equals("user_msg")) {
			ImageLoader.loadImageResource(noticeHolder.icon,
					R.drawable.msg_icon_user);
		} else if (msg.type.equals("security_state_msg")) {
			ImageLoader.loadImageResource(noticeHolder.icon,
					R.drawable.msg_icon_notice);
		} else if (msg.type.equals("sos.user_bind")
				|| msg.type.equals("sos.user_unbind")) {
			String user_icon = msg.src_user_icon;
			if (!TextUtils.isEmpty(user_icon)
					&& !user_icon.toLowerCase().equals("null")) {
				String url = AppConfig.SVR_ICON_PATH + user_icon;
				ImageLoader.loadImageWithFallback(noticeHolder.icon, url,
						R.drawable.msg_icon_user);
			} else {
				ImageLoader.loadImageResource(noticeHolder.icon,
						R.drawable.msg_icon_user);
			}
		}
	}

	/**
	 * Uses the same name, title, time and content rules as notice rows, then adds a button that
	 * opens the health record screen.
	 */
	private void bindHealthNotice(final int position, final ShareMsg msg) {
		healthNoticeHolder.nameText.setText(msg.src_user_name);
		if (TextUtils.isEmpty(msg.src_user_name)) {
			healthNoticeHolder.nameText.setVisibility(View.GONE);
		} else {
			healthNoticeHolder.nameText.setVisibility(View.VISIBLE);
		}
		
		if (!TextUtils.isEmpty(msg.src_user_name)) {
			healthNoticeHolder.titleText.setText("[" + msg.title + "]");
		} else {
			healthNoticeHolder.titleText.setText(msg.title);
		}

		// 设置时间
		String strTime = DateUtils.formatRelativeShort(DateUtils
				.parseDateAuto(msg.send_time));
		if (strTime != null) {
			healthNoticeHolder.timeText.setText(strTime);
		}

		String content = msg.desc;
		if (TextUtils.isEmpty(content)) {
			content = msg.user_comment;
		}
		// 设置消息内容
		healthNoticeHolder.contentText.setText(content);
		healthNoticeHolder.contentText.setVisibility(View.VISIBLE);

		ImageLoader.loadImageResource(healthNoticeHolder.icon,
				R.drawable.msg_icon_notice);
		// 用户ID
		final String userId = msg.src_user_icon;
		// 设置查看健康界面点击事件
		healthNoticeHolder.buttonLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The value sent as the user id is the message's src_user_icon field, with the
				// message type sent alongside it.
				openHealthRecord(userId, msg.type);
			}
		});

	}

	/**
	 * Starts the screen from the adapter's context, with the id and message type as string extras.
	 */
	private void openHealthRecord(final String toUserId, String type) {
		Intent intent = new Intent(context, HealthRecordActivity.class);
		intent.putExtra("user_id", toUserId);
		intent.putExtra("msg_type", type);
		context.startActivity(intent);
	}

	private void bindDeviceConfirm(final int position, final ShareMsg msg) {
		// Clearing first stops a recycled row from keeping the animation of the message it showed
		// before.
		deviceHolder.buttonBg.clearAnimation();
		ImageLoader.loadImageResource(deviceHolder.icon,
				R.drawable.msg_icon_sos);

		deviceHolder.okText.setText("确认接收");
		deviceHolder.cancelText.setText("清除");
		String strTime = DateUtils.formatRelativeShort(DateUtils
				.parseDateAuto(msg.send_time));
		// The time is set here without a null check and set again below only when it is non-null.
		deviceHolder.timeText.setText(strTime);
		deviceHolder.dataLayout.setVisibility(View.VISIBLE);

		deviceHolder.nameText.setText(msg.title);
		deviceHolder.contentText.setText(msg.user_comment);
		if (strTime != null) {
			deviceHolder.timeText.setText(strTime);
		}
		// Restarts the shared blink on this row's background.
		deviceHolder.buttonBg.startAnimation(animAlphaBrink); // 应用动画

		// Confirm and cancel both report only the position; the listener looks up the message
		// itself.
		deviceHolder.buttonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onDeviceConfirm(position);
				}
			}
		});

		deviceHolder.cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onDeviceCancel(position);
				}
			}
		});
	}

	/**
	 * Every create method looks each view up once per inflated row. Later binds reuse the views
	 * through the tag.
	 */
	private HealthConfirmHolder createHealthConfirmHolder(View view) {
		HealthConfirmHolder healthConfirm = new HealthConfirmHolder();
		healthConfirm.dataLayout = (RelativeLayout) view
				.findViewById(R.id.msg_data_layout);
		healthConfirm.container = (RelativeLayout) view
				.findViewById(R.id.msglist_layout);
		healthConfirm.icon = (ImageView) view.findViewById(R.id.health_icon);
		healthConfirm.nameText = (TextView) view.findViewById(R.id.health_text);
		healthConfirm.timeText = (TextView) view
				.findViewById(R.id.health_msg_time);
		healthConfirm.contentText = (TextView) view
				.findViewById(R.id.health_content);
		healthConfirm.buttonLayout = view.findViewById(R.id.health_button_layout);
		healthConfirm.cancelLayout = view
				.findViewById(R.id.health_cancel_layout);
		return healthConfirm;
	}

	private NoticeHolder createNoticeHolder(View view) {
		NoticeHolder noticeHolder = new NoticeHolder();
		noticeHolder.container = (RelativeLayout) view
				.findViewById(R.id.msglist_layout);
		noticeHolder.nameText = (TextView) view.findViewById(R.id.msg_name);
		noticeHolder.icon = (ImageView) view.findViewById(R.id.msg_icon);
		noticeHolder.titleText = (TextView) view.findViewById(R.id.msg_title);
		noticeHolder.timeText = (TextView) view
				.findViewById(R.id.msg_pv_send_time);
		noticeHolder.deleteButton = (ImageView) view
				.findViewById(R.id.msg_delete_button);
		noticeHolder.contentText = (TextView) view
				.findViewById(R.id.msg_content);
		return noticeHolder;
	}

	private InviteHolder createInviteHolder(View view) {
		InviteHolder inviteHolder = new InviteHolder();
		inviteHolder.icon = (ImageView) view.findViewById(R.id.msg_icon);
		inviteHolder.nameText = (TextView) view.findViewById(R.id.msg_name);
		inviteHolder.titleText = (TextView) view.findViewById(R.id.msg_title);
		inviteHolder.timeText = (TextView) view
				.findViewById(R.id.msg_pv_send_time);
		inviteHolder.contentText = (TextView) view
				.findViewById(R.id.msg_content);
		inviteHolder.ignoreButton = (Button) view.findViewById(R.id.btn_ignore);
		inviteHolder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
		return inviteHolder;
	}

	private HealthNoticeHolder createHealthNoticeHolder(View view) {
		HealthNoticeHolder healthNotice = new HealthNoticeHolder();
		healthNotice.container = (RelativeLayout) view
				.findViewById(R.id.msglist_layout);
		healthNotice.nameText = (TextView) view.findViewById(R.id.msg_name);
		healthNotice.icon = (ImageView) view.findViewById(R.id.msg_icon);
		healthNotice.titleText = (TextView) view.findViewById(R.id.msg_title);
		healthNotice.timeText = (TextView) view
				.findViewById(R.id.msg_pv_send_time);
		healthNotice.deleteButton = (ImageView) view
				.findViewById(R.id.msg_delete_button);
		healthNotice.contentText = (TextView) view
				.findViewById(R.id.msg_content);
		healthNotice.buttonLayout = (LinearLayout) view
				.findViewById(R.id.llayout_btn);
		return healthNotice;
	}

	private DeviceConfirmHolder createDeviceConfirmHolder(View view) {
		DeviceConfirmHolder deviceConfirm = new DeviceConfirmHolder();
		deviceConfirm.dataLayout = (RelativeLayout) view
				.findViewById(R.id.msg_data_layout);
		deviceConfirm.container = (RelativeLayout) view
				.findViewById(R.id.msglist_layout);
		deviceConfirm.icon = (ImageView) view.findViewById(R.id.device_icon);
		deviceConfirm.nameText = (TextView) view.findViewById(R.id.device_text);
		deviceConfirm.timeText = (TextView) view
				.findViewById(R.id.device_msg_time);
		deviceConfirm.contentText = (TextView) view
				.findViewById(R.id.device_content);
		deviceConfirm.buttonBg = (ImageView) view
				.findViewById(R.id.device_button_bg);
		deviceConfirm.buttonLayout = (RelativeLayout) view
				.findViewById(R.id.device_button_layout);
		deviceConfirm.cancelLayout = (RelativeLayout) view
				.findViewById(R.id.device_cancel_layout);
		deviceConfirm.okText = (TextView) view.findViewById(R.id.device_ok_text);
		deviceConfirm.cancelText = (TextView) view
				.findViewById(R.id.device_cancel_text);
		return deviceConfirm;
	}

	private MusicHolder createMusicHolder(View view) {
		MusicHolder music = new MusicHolder();
		music.container = (RelativeLayout) view
				.findViewById(R.id.msglist_layout);
		music.srcIcon = (ImageView) view.findViewById(R.id.music_src_icon);
		music.srcName = (TextView) view.findViewById(R.id.music_src_name);
		music.timeText = (TextView) view
				.findViewById(R.id.music_msg_send_time);
		music.commentText = (TextView) view
				.findViewById(R.id.music_msg_comment);
		music.playButton = (ImageView) view
				.findViewById(R.id.music_play_button);
		music.playButtonRound = (AnimatedView) view
				.findViewById(R.id.music_play_button_round);
		// Sets the round play button to state 0 as soon as the row is built.
		music.playButtonRound.setCurrState(0);
		music.moreButton = (ImageView) view.findViewById(R.id.music_more_button);
		return music;
	}

	class MusicHolder {
		RelativeLayout container;
		ImageView srcIcon;
		TextView srcName;
		TextView timeText;
		TextView commentText;
		ImageView playButton;
		AnimatedView playButtonRound;
		ImageView moreButton;
		String type = "song";
	}

	class DeviceConfirmHolder {
		RelativeLayout dataLayout;
		RelativeLayout container;
		ImageView icon;
		TextView nameText;
		TextView timeText;
		TextView contentText;
		ImageView buttonBg;
		RelativeLayout buttonLayout;
		RelativeLayout cancelLayout;
		TextView okText;
		TextView cancelText;
		String type = "new_dev_confirm";
	}

	class HealthConfirmHolder {
		RelativeLayout dataLayout;
		RelativeLayout container;
		ImageView icon;
		TextView nameText;
		TextView timeText;
		TextView contentText;
		View buttonLayout;
		View cancelLayout;
		String type = "health_confirm";
	}

	class NoticeHolder {
		RelativeLayout container;
		TextView nameText;
		ImageView icon;
		TextView titleText;
		TextView timeText;
		ImageView deleteButton;
		TextView contentText;
		String type = "notice_msg";
	}

	/**
	 * Uses the same view ids as a notice row plus the llayout_btn layout, so the health-notice
	 * layout must contain all of them.
	 */
	class HealthNoticeHolder extends NoticeHolder {
		LinearLayout buttonLayout;
	}

	class InviteHolder {
		ImageView icon;
		TextView nameText;
		TextView titleText;
		TextView timeText;
		TextView contentText;
		Button ignoreButton;
		Button acceptButton;
	}

	/**
	 * 消息点击监听器（点击了消息条目下面的 取消 按钮）
	 */
	private class MsgClickListener implements OnClickListener {
		/**
		 * Fixed when the row is bound; it can point past the end if the list shrinks before the
		 * click.
		 */
		private int position;

		public MsgClickListener(int position) {
			this.position = position;
		}

		public void onClick(View view) {
			// Logged-out users only get a toast; nothing is sent.
			if (UserManager.isOnline()) { // 用户在线
				// Guards against a list that has shrunk since the row was bound; the click is
				// logged and dropped.
				if (position >= messages.size()) {
					LogManager.error("MsgAdapter", "onClick() 输入的序号("
							+ position + ")大于消息长度(" + messages.size() + ")");
					return;
				}

				ShareMsg msg = messages.get(position);
				if (msg != null) {
					// 消息的视图类型
					int type = getMessageViewType(msg);
					// Only notice rows (kind 6) are posted, so a stale position that now holds
					// another kind sends nothing.
					if (type == 6) {
						// The receiver gets what 1001, the position in arg1 and the message itself
						// in obj.
						Message msgObj = new Message();
						msgObj.what = 1001;
						msgObj.arg1 = position;
						msgObj.obj = messages.get(position);
						handler.sendMessage(msgObj);
					}
				}
			} else {
				Toast.makeText(context, "用户不在线，请先登录！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string into epoch milliseconds in the default time zone. Any
	 * exception, including a null or mismatched string, is logged and gives 0.
	 */
	private long parseCacheTime(String date) {
		long time = 0;
		try {
			// A new SimpleDateFormat per call, so no formatter is shared between calls.
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(date).getTime();
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.error("MsgAdapter",
					"cacheTime() Error:" + AppRuntime.stackTraceToString(e));
		}
		return time;
	}

	/**
	 * Every callback gets the row position at bind time; the receiver looks up the message with
	 * getMessage and must allow for a list that has changed since.
	 */
	public interface MessageActionListener {
		void onDeviceCancel(int position);

		void onDeviceConfirm(int position);

		void onBpAccept(int position);

		void onBpIgnore(int position);

		void onWeightAccept(int position);

		void onWeightIgnore(int position);

		void onTempAccept(int position);

		void onTempIgnore(int position);

		void onBloodAccept(int position);

		void onBloodIgnore(int position);

		void onInviteIgnore(int position);

		void onInviteAccept(int position);
	}

	/**
	 * True only when the list exists and holds at least one message, matching getCount greater
	 * than 0.
	 */
	public boolean hasMessages() {
		return messages != null && messages.size() > 0;
	}
}

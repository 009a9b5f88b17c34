/*
 * Supplies the contact rows for the invite list. For each row it keeps a sort key, plus a map from
 * each key to the first row that carries it, which the letter bar uses to jump. The constructor
 * and setContacts build these arrays from the list in the same way. getView reads them to recover
 * the row, to decide whether to show a group header, and to show either an invite action or an
 * added state. Row invite clicks go to the listener set by setOnInviteListener.
 */
package com.brametra.mobile.ui.home;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class InviteMemberAdapter extends BaseAdapter
{

    /**
     * Maps each sort key to the position of its first row; buildLetterIndex rebuilds it.
     */
    private HashMap<String, Integer> letterIndex = new HashMap<String, Integer>();

    private LayoutInflater inflater;
    protected List<ContentValues> contacts;
    public String[] sortKeys;
    protected String[] letters;

    public InviteMemberAdapter(Context context, List<ContentValues> contacts)
    {
        inflater = LayoutInflater.from(context);
        // The list object is kept, not copied; setContacts later clears and refills this same
        // object.
        this.contacts = contacts;
        int size = contacts.size();
        letters = new String[size];
        sortKeys = new String[size];

        for (int i = 0; i < size; i++) {

            ContentValues cv = contacts.get(i);
            String sortKey = cv.getAsString("sort_key");
            // Each sortKeys entry is the sort key followed by the row position. getView reads
            // everything after the sort key as the position.
            sortKeys[i] = sortKey+i;     /*sortKey后拼接原始位置*/
            letters[i] = sortKey;
        }
        buildLetterIndex(size, letters);
    }


    /**
     * 记录每个字母第一次出现的位置
     * @param size   条目数量
     * @param letters    每个条目的字母
     */

    private void buildLetterIndex(int size, String[] letters)
    {
        // Null or empty letters leave the map unchanged. Otherwise only the first position of each
        // distinct key is kept: keys A, A, B give A mapped to 0 and B mapped to 2.
        if (letters == null || letters.length == 0)
        {
            return;
        }
        if (letterIndex == null)
        {
            letterIndex = new HashMap<String, Integer>();
        }

        letterIndex.clear();
        List<String> sorted = new ArrayList<String>();
        for (int i = 0; i < size; i++)
        {
            if (!sorted.contains(letters[i]))
            {
                sorted.add(letters[i]);
                letterIndex.put(letters[i], i);
            }
        }
    }

    public HashMap<String, Integer> getLetterIndex()
    {
        return letterIndex;
    }

    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * A null list is ignored. The index map is replaced by a new object, so anyone holding the
     * earlier map from getLetterIndex keeps the old positions. buildLetterIndex clears the puts
     * made in this loop and refills the map with first positions.
     */
    public void setContacts(List<ContentValues> contacts)
    {
        if (null != contacts)
        {
            this.contacts.clear();
            this.contacts.addAll(contacts);
            int size = this.contacts.size();
            letterIndex = new HashMap<String, Integer>();
            letters = new String[size];
            sortKeys = new String[size];
            for (int i = 0; i < size; i++)
            {
                ContentValues cv = this.contacts.get(i);
                String sortKey = cv.getAsString("sort_key");
                letterIndex.put(sortKey, i);
                sortKeys[i] = sortKey + i;
                letters[i] = sortKey;
            }
            buildLetterIndex(size, letters);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ContactViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.letter_list_item, null);
            holder = new ContactViewHolder();
            holder.alphaView = (TextView) convertView.findViewById(R.id.alpha);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.numberView = (TextView) convertView.findViewById(R.id.number);
            holder.addFriendText = (TextView) convertView.findViewById(R.id.add_friend_text);
            holder.addFriendLayout = (RelativeLayout) convertView.findViewById(R.id.add_friend_Layout);
            convertView.setTag(holder);
        } else
        {
            holder = (ContactViewHolder) convertView.getTag();
        }

        //获取数据
        int realPosition = StringUtil.toInt((sortKeys[position].substring(letters[position].length())));
        ContentValues cv = contacts.get(realPosition);
        String name = cv.getAsString("name");
        final String number = cv.getAsString("number");
        String sortKey = letters[realPosition];

        //设置文字
        holder.nameView.setText(name);
        holder.numberView.setText(number);




        //首字母与上一条不同时显示分组字母
        String previousSortKey = (position - 1) >= 0 ? letters[position - 1] : " ";
        // The header letter shows when this row's key differs from the previous row's key; the
        // first row compares against a space.
        if (!previousSortKey.equals(sortKey))
        {
            holder.alphaView.setVisibility(View.VISIBLE);
            holder.alphaView.setText(sortKey);
        } else
        {
            holder.alphaView.setVisibility(View.GONE);
        }
        //邀请按钮：判断该号码是否已在家庭成员表中
        if (HomeDataMgr.getHomeMemberByMobile(number) != null)
        {  //存在

            // Members show grey text and no background, and the click listener is cleared, so a
            // recycled row cannot keep an invite handler from an earlier row.
            holder.addFriendText.setText("已添加");
            holder.addFriendText.setTextColor(0xff7a7a7a);
            holder.addFriendLayout.setBackgroundResource(0);
            holder.addFriendLayout.setOnClickListener(null);
        } else
        { //不存在
            // The listener is rebuilt on each bind and captures this row's number; when
            // inviteListener is null, the click does nothing.
            holder.addFriendText.setText("邀请");
            holder.addFriendText.setTextColor(0xff5dc1f0);
            holder.addFriendLayout.setBackgroundResource(com.brametra.sdk.R.drawable.press_bg_selector);
            holder.addFriendLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (inviteListener != null) {
                        inviteListener.onInvite(number);
                    }
                }
            });
        }
        return convertView;
    }


    private class ContactViewHolder
    {
        TextView alphaView;
        TextView nameView;
        TextView numberView;
        TextView addFriendText;
        RelativeLayout addFriendLayout;
    }

    public void setOnInviteListener(OnInviteListener listener) {
        inviteListener = listener;
    }

    public interface OnInviteListener {
        void onInvite(String mobile);
    }

    private OnInviteListener inviteListener;

}

/*
 * Binds a list of Remarks to rows built from the item layout, filling each row once and caching it
 * by position. getView ignores convertView and returns the cached row whenever one exists. Each
 * row also carries the local id and the server httpid in text views, which the list activity reads
 * when a row is long-pressed.
 */
package cli.liwen.myandroidRemark;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmeto.remark.domain.Remarks;

/**
 * @描述: listView的adapter，重写getView
 */
public class RemarkListAdapter extends BaseAdapter {

	private List<Remarks> remarkList = null;
	private Context context = null;
	/**
	 * Remark times are stored in seconds and multiplied by 1000L into milliseconds. For example, a
	 * toTime of 60 becomes 60000 ms. The long literal keeps large second values from overflowing
	 * int.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间

	// 列表项视图容器
	private Map<Integer, View> rowViews = new HashMap<Integer, View>();

	private String mobile = "";

	private int selectItem = -1;

	/*
	 * 构造函数
	 */
	public RemarkListAdapter(List<Remarks> remarkList, Context context) {
		this.remarkList = remarkList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return remarkList.size();
	}

	@Override
	public Object getItem(int position) {
		return remarkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the remark's own id rather than the position, so the id reported to item listeners
		// matches the database row.
		return ((Remarks) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached row is returned unchanged. Only a position shown for the first time is inflated
		// and filled.
		View rowView = rowViews.get(position);
		// 容器中没有该行视图时，加载布局新建
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.item,
					null);// 初始化布局文件
			LinearLayout remarkItem = (LinearLayout) rowView
					.findViewById(R.id.remarkItem);
			LinearLayout conFlag = (LinearLayout) rowView
					.findViewById(R.id.conFlag);
			TextView id = (TextView) rowView.findViewById(R.id.id);
			TextView httpid = (TextView) rowView.findViewById(R.id.httpid);
			TextView content = (TextView) rowView
					.findViewById(R.id.content);
			TextView totime = (TextView) rowView.findViewById(R.id.totime);
			TextView repeat = (TextView) rowView.findViewById(R.id.repeat);
			TextView repeatNum = (TextView) rowView
					.findViewById(R.id.repeatNum);

			Remarks remarks = (Remarks) getItem(position);

			id.setText(remarks.getId() + "");
			id.setVisibility(View.GONE);
			httpid.setText(remarks.getHttpId() + "");
			content.setText(remarks.getContent());
			totime.setText(sdf.format(new Date(remarks.getToTime() * 1000L)));
			repeat.setText(remarks.getRepeat());
			repeatNum.setText(remarks.getRepeatNum() + "");
			// An ifDel value of exactly 1 colours the flag red; every other value colours it
			// green.
			if (1 == remarks.getIfDel()) {
				conFlag.setBackgroundColor(Color.parseColor("#fd4040"));
			} else {
				conFlag.setBackgroundColor(Color.parseColor("#0AE834"));
			}

			rowViews.put(position, rowView);
		}

		return rowView;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

}

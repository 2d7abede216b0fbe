/*
 * Lets the user choose and arrange the desktop icons: a drag grid shows the chosen entries read
 * from menu.txt, and a second grid shows the spare entries read from menu2.txt. Each entry is
 * stored as id∴name∴0, and entries are joined by ∷. Dragging an icon reorders the list and
 * rewrites menu.txt. Tapping an icon in either grid moves it to the other list, after which
 * saveinfo rewrites both files and posts the new menu string to WosFirstActivity's handler. Both
 * grids and their listeners share dataSourceList and listEntity2.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alsalia.common.DragGridView;
import com.alsalia.ui.adapter.ServiceColumnAdapter;
import com.alsalia.ui.adapter.gridadapter;
import com.alsalia.ui.common.entity.TitleEntity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;

// 桌面图标配置
public class ColumnEditActivity extends Activity {
	ArrayList<TitleEntity> listEntity1;
	/**
	 * The entries not on the desktop; this list backs adapter2 and is what saveinfo writes to
	 * menu2.txt.
	 */
	ArrayList<TitleEntity> listEntity2;
	ServiceColumnAdapter adapter2;
	gridadapter mSimpleAdapter;
	public GridView gridView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.column_edit_layout);
		initView();
	}

	public void initView() {
		listEntity1 = new ArrayList<TitleEntity>();
		listEntity2 = new ArrayList<TitleEntity>();
		gridView = (GridView) findViewById(R.id.column_edit_gv_gvcolumn);

		// Both grids must be found before the two loaders run, because each loader sets an adapter
		// on its grid.
		mDragGridView = (DragGridView) findViewById(R.id.dragGridView1);
		DragGridViewLoad();
		initServiceColumn();
	}

	/**
	 * 加载桌面图标数据
	 */
	public void DragGridViewLoad() {
		// readFileData returns its initial empty literal when the read fails, and in that case the
		// built-in menu below replaces it.
		String menu = this.readFileData("menu.txt");
		if (menu == "") {
			menu = "100∴公告∴0∷101∴新闻∴0∷105∴文件柜∴0∷107∴请示审批∴0∷108∴考勤∴0∷113∴薪酬∴0∷116∴客户∴0∷110∴项目∴0∷122∴动态∴0∷124∴会务云∴0∷125∴投票∴0∷126∴论坛∴0∷129∴日志∴0∷130∴目标∴0∷132∴云笔记∴0∷133∴消息∴0∷135∴通讯录∴0∷136∴邮件∴0∷137∴简历∴0∷141∴宣传考核∴0∷142∴大数据∴0∷";
		}
		// 每项格式：编号∴名称∴0，各项以∷分隔
		String[] items = menu.split("∷");
		dataSourceList.clear();
		for (int i = 0; i < items.length; i++) {
			// Only pieces containing ∴0 are kept; split also drops the empty piece after the final
			// ∷. For example, "100∴公告∴0" gives item_image "100" and item_text "公告".
			if (items[i].contains("∴0")) {
				String[] fields = items[i].split("∴");
				HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
				itemHashMap.put("item_image", fields[0]);
				itemHashMap.put("item_text", fields[1]);
				dataSourceList.add(itemHashMap);
			}
		}
		// The adapter keeps this same list, so later edits to dataSourceList appear after
		// notifyDataSetChanged.
		mSimpleAdapter = new gridadapter(this, dataSourceList);
		mDragGridView.setAdapter(mSimpleAdapter);
		mDragGridView.setOnChangeListener(new DragGridView.OnChanageListener() {
			@Override
			public void onChange(int from, int to) {
				try {
					// 获取移动的对象
					HashMap<String, Object> moved = dataSourceList
							.get(from);
					// Adjacent swaps carry the dragged entry to its target. With [A,B,C,D], from=1
					// and to=3, the swaps give [A,C,B,D] and then [A,C,D,B].
					if (from < to) {
						for (int i = from; i < to; i++) {
							Collections.swap(dataSourceList, i, i + 1);
						}
					} else if (from > to) {
						for (int i = from; i > to; i--) {
							Collections.swap(dataSourceList, i, i - 1);
						}
					}
					dataSourceList.set(to, moved);

					// Rebuilds the whole menu string from the new order, so menu.txt always holds
					// the current arrangement.
					String newMenu = "";
					for (int i = 0; i < dataSourceList.size(); i++) {
						HashMap<String, Object> item = dataSourceList.get(i);
						if (item.get("item_image") != "9999") {
							newMenu = newMenu + (String) item.get("item_image")
									+ "∴" + (String) item.get("item_text")
									+ "∴0∷";
						}
					}
					writeFileData("menu.txt", newMenu);

					mSimpleAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		mDragGridView.setOnItemClickListener(new ItemClickListener());

	}

	/**
	 * 加载可配置窗体列表数据
	 */
	private void initServiceColumn() {
		listEntity2 = new ArrayList<TitleEntity>();
		// There is no fallback here: a missing menu2.txt gives "", which splits to [""], and the
		// spare list stays empty.
		String menu = this.readFileData("menu2.txt");
		String[] items = menu.split("∷");
		listEntity2.clear();
		for (int i = 0; i < items.length; i++) {
			if (items[i].contains("∴0")) {
				String[] fields = items[i].split("∴");
				TitleEntity entity = new TitleEntity();
				entity.setTitleName(fields[1]);
				entity.setTitleid(fields[0]);
				// i counts every split piece, including any that were skipped, not just the kept
				// entries.
				entity.setTilteIndex(i);
				listEntity2.add(entity);
			}
		}
		adapter2 = new ServiceColumnAdapter(this, this, listEntity2);
		gridView.setAdapter(adapter2);
		gridView.setOnItemClickListener(onItemClickListener2);
	}

	/**
	 * 桌面添加图标
	 */
	private AdapterView.OnItemClickListener onItemClickListener2 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The index comes from the view's tag, not position; it must equal the entry's current
			// position in listEntity2.
			int index = Integer.parseInt(view.findViewById(R.id.column_tv_id)
					.getTag().toString());
			TitleEntity column = listEntity2.get(index);
			// 构造一个map
			HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
			// 把数据放进map中
			itemHashMap.put("item_image", column.getTitleid());
			itemHashMap.put("item_text", column.getTitleName());
			// 把map放入List中
			dataSourceList.add(itemHashMap);
			// The entry is removed only after its data has been copied into the desktop list, so
			// the icon moves rather than being duplicated.
			listEntity2.remove(index);
			adapter2.notifyDataSetChanged();
			mSimpleAdapter.notifyDataSetChanged();
			saveinfo();
		}
	};

	/**
	 * 保存配置信息
	 */
	public void saveinfo() {
		// The desktop list is persisted first, then the spare list. The message carries newMenu as
		// its obj to the handler stored in a static field of WosFirstActivity, which is read at
		// the moment of the call.
		String newMenu = "";
		for (int i = 0; i < dataSourceList.size(); i++) {
			HashMap<String, Object> item = dataSourceList.get(i);
			if (item.get("item_text") != "9999") {
				newMenu = newMenu + (String) item.get("item_image") + "∴"
						+ (String) item.get("item_text") + "∴0∷";
			}
		}
		writeFileData("menu.txt", newMenu);

		String newMenu2 = "";
		for (int i = 0; i < listEntity2.size(); i++) {

			TitleEntity column = listEntity2.get(i);
			newMenu2 = newMenu2 + column.getTitleid() + "∴" + column.getTitleName()
					+ "∴0∷";
		}
		writeFileData("menu2.txt", newMenu2);
		Message msg = new Message();
		msg.what = 303;
		msg.arg1 = 999;
		msg.obj = newMenu;
		WosFirstActivity.mWosFirstActivityHandler.sendMessage(msg);
	}

	/**
	 * 保存文件信息
	 * 
	 * @param fileName
	 *            文件信息
	 * @param message
	 *            内容信息
	 */
	public void writeFileData(String fileName, String message) {
		// Opening in MODE_PRIVATE replaces the file's previous contents. Try-with-resources closes
		// the stream, and any error is printed and otherwise ignored.
		try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE)) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载文件信息
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 返回实体的文件内容信息
	 */
	public String readFileData(String fileName) {
		// On any failure the method returns this empty literal unchanged.
		String res = "";
		try {
			FileInputStream fin = openFileInput(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}


	// 构造一个list列表,用来存储图片和文字
	private List<HashMap<String, Object>> dataSourceList = new ArrayList<HashMap<String, Object>>();
	DragGridView mDragGridView;

	/**
	 * 点击事件,此处处理一些逻辑实现效果
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// The row's map comes from gridadapter.getItem. remove(Object) then drops the
				// first map equal to it, so when duplicate id and name pairs exist, only the first
				// copy is removed.
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				dataSourceList.remove(item);// 让点击的item消失
				TitleEntity entity = new TitleEntity();
				entity.setTitleName((String) item.get("item_text"));
				entity.setTitleid((String) item.get("item_image"));
				// Using the current size as the index puts the new entry's index equal to its
				// position at the end of listEntity2.
				entity.setTilteIndex(listEntity2.size());
				listEntity2.add(entity);
				mSimpleAdapter.notifyDataSetChanged();// 更新页面数据
				adapter2.notifyDataSetChanged();
				saveinfo();
			} catch (Exception e) {
			}
		}
	}
}

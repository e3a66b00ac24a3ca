/*
 * Shows a full-screen dialog with a five-column grid of the user's files, keeping only
 * spreadsheet, document, presentation, PDF and image entries. The RecyclerView and adapter fields
 * are set only in Builder.create, so dialogs must come from there before show or focus changes
 * touch them. Each show reloads the list from TvFileManage, filters it in place and hands that
 * same list to the adapter. Clicks go to OnBtnListener, and deletes remove the entry from the
 * list, the adapter and then the server through TvFileManage.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.y2w.uikit.utils.StringUtil;

import java.util.List;

import pritero.co.base.httpApi.response.UserFileResult.UserFileItem;
import pritero.co.tv.R;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.ui.adapter.RecyclerGridFileAdapter;

public class DialogTvFile extends Dialog {

	private RecyclerView recview_file_list;
	private RecyclerGridFileAdapter recyclerGridAdapter;
	/**
	 * Same list object the adapter displays, so adapter positions index straight into it.
	 */
	private List<UserFileItem> allDataList;
	private OnBtnListener onBtnListener;
	
	
	/**
	 * onClick receives the entry at the clicked position; onNofile fires when filtering leaves
	 * nothing to show.
	 */
	public interface OnBtnListener{
		public void onClick(UserFileItem uf);
		public void onNofile();
	}
	
	
	/**
	 * onWindowFocusChanged
	 * 让RecyclerView第一个item有焦点
	 * **/
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focusing the first grid cell gives remote or D-pad navigation a starting point;
		// getChildAt(0) is null before layout or when the grid is empty.
		if(hasFocus && recview_file_list.getChildAt(0) != null)
			recview_file_list.getChildAt(0).requestFocus();
	}

	public DialogTvFile(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 *  刷新数据 
	 *  1.TvFileManage中的文件列表过滤(只保留图片，和pdf，word，excel，ppt文件)
	 *  2.全部文件如果没有可显示文件 回调OnNoFile
	 * */
	@Override
	public void show() {
		super.show();
		rfereshData();
	}
	
	
	public void rfereshData(){
		allDataList = TvFileManage.getInstance().getTvFile();
		
		for(int i = 0; i < allDataList.size(); i++){
			boolean ishasshow = false;
			
			String SuffixName = allDataList.get(i).getExt();
			String name =  allDataList.get(i).getName();
			// With no extension field, the text after the last dot of the name is used,
			// lowercased, e.g. an empty ext and name "Report.PDF" give "pdf"; a name with no dot
			// leaves the suffix empty.
			if(StringUtil.isEmpty(SuffixName) && name != null && name.lastIndexOf(".") >= 0)
			{
				SuffixName = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
			}
			
			//判断文件是否能显示
			ishasshow= StringUtil.isXlsFileWithSuffixName(SuffixName) ||
					StringUtil.isDocFileWithSuffixName(SuffixName) ||
					StringUtil.isPPTFileWithSuffixName(SuffixName) ||
					StringUtil.isPdfFileWithSuffixName(SuffixName) ||
					StringUtil.isImageWithSuffixName(SuffixName);
			if(!ishasshow){
				allDataList.remove(i);
				// Stepping back after a removal rechecks index i, which now holds the next
				// element, e.g. removing index 2 of 5 shifts the old index 3 down to 2.
				i--;
			}
		}

		// Called before the empty list is handed to the adapter; with no listener set, nothing is
		// reported.
		if (allDataList.size() == 0 && onBtnListener != null) {
			onBtnListener.onNofile();
		}
		
		recyclerGridAdapter.setShowData(allDataList);
	}
	
	
	public void setOnBtnListener(OnBtnListener onBtnListener) {
		this.onBtnListener = onBtnListener;
	}

	public static class Builder {

		private DialogTvFile dialog;

		public Builder() {
		}

		public DialogTvFile create(Context context) {
			dialog = new DialogTvFile(context, R.style.Dialog);
			dialog.setCancelable(true);
			Window win = dialog.getWindow();
			// Zero padding plus MATCH_PARENT width and height makes the dialog cover the whole
			// screen.
			win.getDecorView().setPadding(0, 0, 0, 0);
			win.setGravity(Gravity.CENTER);
			win.setContentView(R.layout.dialog_file);

			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			win.setAttributes(lp);

			dialog.recview_file_list = (RecyclerView) win.getDecorView().findViewById(R.id.recview_dialogfile_list);

			GridLayoutManager manager = new GridLayoutManager(context, 5);
			dialog.recview_file_list.setLayoutManager(manager);

			dialog.recyclerGridAdapter = new RecyclerGridFileAdapter(context);
			dialog.recview_file_list.setAdapter(dialog.recyclerGridAdapter);

			dialog.recyclerGridAdapter.setOnRecyclerViewItemListener(new RecyclerGridFileAdapter.OnRecyFileListener() {

				@Override
				public void onItemClickListener(int pos) {
					// Bounds check ignores a position the list no longer has.
					if (pos < dialog.allDataList.size() && dialog.onBtnListener != null) {
						dialog.onBtnListener.onClick(dialog.allDataList.get(pos));
					}
				}

				@Override
				public void onItemDelect(int pos) {
					if (pos < dialog.allDataList.size()) {
						UserFileItem uf = dialog.allDataList.get(pos);
						// List and adapter drop the same index in the same order, keeping
						// positions aligned for later clicks.
						dialog.allDataList.remove(pos);
						dialog.recyclerGridAdapter.deleteItem(pos);
						// Deleting position 0, or the last remaining item, moves no focus.
						if (dialog.allDataList.size() > 0 && pos > 0) {
							// The item before the deleted one, found by its adapter position, takes
							// the focus when it is laid out.
							View prev = dialog.recview_file_list.getLayoutManager().findViewByPosition(pos - 1);
							if (prev != null)
								prev.requestFocus();
						}
						// The id is read before removal, so the server delete still targets the
						// removed entry.
						TvFileManage.getInstance().deleteServiceData(uf.getId());
					}
				}
			});

			return dialog;
		}
	}

}

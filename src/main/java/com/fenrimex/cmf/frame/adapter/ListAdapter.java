/*
 * Generic BaseAdapter over a list that leaves getView to subclasses and uses the position as the
 * item id. The execute and cancelAllTask methods forward background tasks to the host's helper
 * only when the adapter was built from a BaseUIActivity. The LayoutInflater constructor leaves act
 * null, so those calls then do nothing.
 */
package com.fenrimex.cmf.frame.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.fenrimex.cmf.frame.task.GenericTask;
import com.fenrimex.cmf.frame.ui.BaseUIActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T> extends BaseAdapter {
    protected Activity act = null; //执行界面
    protected LayoutInflater inflater = null; //描述空间类
    protected List<T> datas = null; //数据集合
    protected T data;

    public ListAdapter(Activity act) {
        this.datas = new ArrayList<T>();
        this.act = act;
        this.inflater = LayoutInflater.from(act);
    }

    public ListAdapter(LayoutInflater inflater) {
        this.datas = new ArrayList<T>();
        this.inflater = inflater;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show in the adapter after
     * notifyDataSetChanged; null is ignored.
     */
    public void setDatas(List<T> datas) {
        if (datas != null) {
            this.datas = datas;
            this.notifyDataSetChanged();
        }
    }

    public List<T> getDatas() {
        return datas;
    }

    public void clear() {
        // Empties the held list, which after setDatas is the caller's own list.
        datas.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    public T getLastItem() {
        // Returns null on an empty list, where getItem would throw.
        return (datas != null && !datas.isEmpty()) ? datas.get(datas.size() - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public <T> void execute(GenericTask<T> genericTask) {
        if (act != null && act instanceof BaseUIActivity) {
            ((BaseUIActivity) act).helper.execute(genericTask);
        }
    }

    public <T> void execute(GenericTask<T> genericTask, T... params) {
        if (act != null && act instanceof BaseUIActivity) {
            ((BaseUIActivity) act).helper.execute(genericTask, params);
        }
    }

    public void cancelAllTask() {
        if (act != null && act instanceof BaseUIActivity) {
            ((BaseUIActivity) act).helper.cancelAllTask();
        }
    }
}

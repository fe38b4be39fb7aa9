/*
 * Base for a server command whose result is fetched by an AsyncCmdDataTask and announced to keyed
 * listeners. A subclass supplies the task through newCmdTask and its arguments through
 * getCmdParam. updateData or quickUpdateData marks the object as processing and hands the task
 * this object, so the task can report back through setSuccess, setDataLoaded and setCompleted.
 * Every instance registers itself in a static list so that clearAll can reset all of them at once.
 */
package com.garlenex.homeportal.main.data;

import com.garlenex.homeportal.parser.AsyncCmdDataTask;

import java.util.ArrayList;

public abstract class CmdData extends DataChangeListener {
    //region Static
    private static ArrayList<CmdData> cmdDataArrayList = new ArrayList<CmdData>();
    //endregion

    //region Private members
    private boolean mProcessing = false;
    private boolean mCompleted = false;
    private boolean mSuccess = false;
    private boolean mDataLoaded = false;
    protected AsyncCmdDataTask mTask = null;
    //endregion

    //region Constructor
    public CmdData() {
        // The shown code never removes an instance from the list, so clearAll reaches every one
        // ever constructed.
        cmdDataArrayList.add(this);
    }
    //endregion

    //region Clear
    public static void clearAll() {
        for (int i = 0; i < cmdDataArrayList.size(); i++) {
            cmdDataArrayList.get(i).clearData();
        }
    }

    public void clearData() {
        mCompleted = false;
        mProcessing = false;
        mSuccess = false;
        mDataLoaded = false;
        // Listeners are notified before they are removed, so they see the reset flags one last
        // time; afterwards the object has none until they register again.
        notifyDataChanged();
        removeAllListener();
    }
    //endregion

    //region Callback from child
    public abstract AsyncCmdDataTask newCmdTask();
    //endregion

    //region Control handlers
    public void setCompleted() {
        mCompleted = true;
        mProcessing = false;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setProcessing() {
        // Starting a new run clears completion and success, so flags from an earlier run are not
        // read as current.
        mProcessing = true;
        mCompleted = false;
        mSuccess = false;
    }

    public boolean isProcessing() {
        return mProcessing;
    }

    public void setSuccess(boolean bOK) {
        mSuccess = bOK;
    }

    public void setDataLoaded(boolean bLoad) {
        mDataLoaded = bLoad;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isDataLoaded() {
        return mDataLoaded;
    }
    //endregion

    //region Callback from child
    public String[] getCmdParam() {
        // Default is no arguments; subclasses override it when their command needs parameters.
        return null;
    }
    //endregion

    //region Update data
    public void updateData() {
        // A call while a run is in progress is ignored. If newCmdTask returns null, the object
        // stays marked processing, and later calls are ignored too until setCompleted or
        // clearData.
        if (!isProcessing()) {
            setProcessing();
            mTask = newCmdTask();
            if (mTask != null) {
                String[] param = getCmdParam();
                mTask.setCmdData(this);
                mTask.execute(param);
            }
        }
    }

    public void quickUpdateData() {
        if (!isProcessing()) {
            setProcessing();
            mTask = newCmdTask();
            if (mTask != null) {
                String[] param = getCmdParam();
                mTask.setCmdData(this);
                // Same flow as updateData, but the task runs on its own handler thread instead of
                // the AsyncTask executor.
                mTask.doQuickExecute(param);
            }
        }
    }
    //endregion

    //region Callback
    @Override
    public void setOnDataChangeListener(String key, OnDataChangeListener listener) {
        super.setOnDataChangeListener(key, listener);
        // A listener added after the data has arrived fires at once; this notifies every
        // registered listener, not only the new one.
        if (mDataLoaded) {
            notifyDataChanged();
        }
    }
    //endregion

}

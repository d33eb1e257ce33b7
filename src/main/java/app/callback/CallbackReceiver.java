/*
 * A Parcelable that carries a binder callback for results. When a receiver is first written to a
 * parcel, it creates a CallbackStub and writes that binder; the copy read from the parcel holds a
 * proxy from asInterface. A call to onResult on the stub reaches deliverResult, which subclasses
 * override. The call is posted to handler when one is set; otherwise deliverResult runs on the
 * calling binder thread.
 */
package app.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable receiver whose results arrive through a binder callback. **/
@SuppressLint("BanParcelableUsage")
public class CallbackReceiver implements Parcelable
{
    IResultCallback binder;
    /** Handler on which results are delivered; when null they are delivered directly. */
    final Handler handler;
    final boolean oneWay;


    CallbackReceiver(Parcel in)
    {
        this.oneWay = false;
        this.handler = null;
        // The copy holds only a proxy to the sender's binder.
        binder = IResultCallback.IResultCallbackStub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The lock makes the stub be created once and reused for every later write, even when two
        // threads write at the same time.
        synchronized (this)
        {
            if (binder == null)
            {
                binder = new CallbackStub();
            }
            out.writeStrongBinder(binder.asBinder());
        }
    }

    /** Deliver a result to this receiver.  The default implementation does nothing. */
    protected void deliverResult(int resultCode, Bundle resultData)
    {

    }

    class CallbackStub extends IResultCallback.IResultCallbackStub
    {
        @Override
        public void onResult(int resultCode, Bundle resultData)
        {
            if (handler != null)
            {
                handler.post(new ResultTask(resultCode, resultData));
            }
            else
            {
                deliverResult(resultCode, resultData);
            }
        }
    }

    /**
     * This Runnable carries one result onto the handler's thread.
     */
    class ResultTask implements Runnable
    {
        final int code;
        final Bundle resultData;

        ResultTask(int resultCode, Bundle resultData)
        {
            this.code = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run()
        {
            deliverResult(code, resultData);
        }
    }

    /**
     * Parcel readers use this to rebuild receivers through the Parcel constructor.
     */
    public static final Creator<CallbackReceiver> CREATOR = new Creator<CallbackReceiver>()
    {
        @Override
        public CallbackReceiver createFromParcel(Parcel in)
        {
            return new CallbackReceiver(in);
        }

        @Override
        public CallbackReceiver[] newArray(int size)
        {
            return new CallbackReceiver[size];
        }
    };
}

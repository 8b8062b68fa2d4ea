/*
 * Drives a 12-key, phone-style pin pad in a RecyclerView for either of two host screens. The
 * adapter finds its host from the parent view's context. Each key then forwards taps to that host:
 * digit keys call pinpadClicked, the delete key calls deletePin, and the back key exits the app.
 * Key labels and letter lines are kept in two parallel lists indexed by adapter position.
 */
package com.garnetia.ProtectedContactsList

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.AppLock.LockScreen
import com.garnetia.ChildInEmergency.FakeShutdown
import com.garnetia.R
import com.garnetia.Utils.exitApp
import com.garnetia.Utils.show
import com.garnetia.Utils.vibrate

class RecyclerAdapter :
    RecyclerView.Adapter<RecyclerAdapter.MyViewHolder>() {

    /**
     * Set once a FakeShutdown host is seen and never cleared; it decides which activity type the
     * click handlers cast the context to.
     */
    private var isFakeShutdown = false
    lateinit var mContext: Context
    private val list = ArrayList<String>()
    private val listAlphabets = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ls_item_mobile_pin, parent, false)
        // Kept for the click handlers, which cast it to FakeShutdown or LockScreen, so any other
        // host makes a tap throw ClassCastException.
        mContext = parent.context
        // The pin pad is hosted either by FakeShutdown or by LockScreen
        if(mContext.toString().contains("FakeShutdown"))
        {
            isFakeShutdown = true
        }
        return MyViewHolder(view)
    }

    /**
     * Rebuilds both lists on every call and always returns 12. onBindViewHolder indexes these
     * lists, so it relies on RecyclerView asking for the count before binding.
     */
    override fun getItemCount(): Int {

        listAlphabets.clear()
        list.clear()

        listAlphabets.add(" ")
        listAlphabets.add("ABC")
        listAlphabets.add("DEF")
        listAlphabets.add("GHI")
        listAlphabets.add("JKL")
        listAlphabets.add("MNO")
        listAlphabets.add("PQRS")
        listAlphabets.add("TUV")
        listAlphabets.add("WXYZ")
        listAlphabets.add(" ")
        listAlphabets.add(" ")
        listAlphabets.add(" ")

        list.add("1")
        list.add("2")
        list.add("3")
        list.add("4")
        list.add("5")
        list.add("6")
        list.add("7")
        list.add("8")
        list.add("9")
        list.add("9")
        list.add("0")
        list.add("9")

        return list.size
    }

    override fun onBindViewHolder(view: MyViewHolder, position: Int) {

        // Position 9 is the back key, position 11 the delete key
        when(position)
        {
            9->{
                show(view.backView)
            }
            11->{
                show(view.deleteView)
            }
            else->{
                show(view.numberView)
                view.number.text = list[position]
            }
        }
        // The listener is set for every position and sends that position's label, so position 10
        // sends "0".
        view.numberView.setOnClickListener {
            vibrate(mContext,40)
            if(isFakeShutdown) {
                (mContext as FakeShutdown).pinpadClicked(list[position])
            }else{
                (mContext as LockScreen).pinpadClicked(list[position]) }
        }

        // Position 0 and positions 9 to 11 get a blank letter line.
        view.alphabets.text = listAlphabets[position]

        view.deleteView.setOnClickListener {
            if(isFakeShutdown) {
                (mContext as FakeShutdown).deletePin()
            }else{
                (mContext as LockScreen).deletePin() }
        }

        view.backView.setOnClickListener {
            exitApp(mContext)
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var backView: ImageView = view.findViewById(R.id.backView)
        var deleteView: ImageView = view.findViewById(R.id.deleteView)
        var numberView: RelativeLayout = view.findViewById(R.id.numberView)
        var number: TextView = view.findViewById(R.id.number)
        var alphabets: TextView = view.findViewById(R.id.alphabets)
    }
}

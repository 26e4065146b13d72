/*
 * Provides shared plumbing for the app's activities: a StoreUserData bound to the activity, a
 * container of Rx subscriptions disposed in onDestroy, and a non-cancelable progress dialog.
 * Subclasses must call super.onCreate before using activity or storeUserData, since both lateinit
 * fields are assigned there.
 */
package com.solvalix.main

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.solvalix.utils.StoreUserData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity() {

    private val mDisposables = CompositeDisposable()
    var progressDialog: ProgressDialog? = null

    /**
     * Refers to this activity itself and is set in onCreate.
     */
    lateinit var activity: Activity
    lateinit var storeUserData: StoreUserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        storeUserData = StoreUserData(activity)
    }

    open fun subscribe(disposable: Disposable?) {
        // The argument must be non-null. Once unsubscribe has disposed the container, anything
        // added here is disposed at once.
        mDisposables.add(disposable!!)
    }

    open fun unsubscribe() {
        if (!mDisposables.isDisposed) {
            // Disposing cancels every tracked subscription and leaves the container permanently
            // disposed. The isDisposed check keeps this from running twice.
            mDisposables.dispose()
            mDisposables.clear()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unsubscribe()
    }

    fun showProgress(activity: Activity) {
        // Each call replaces progressDialog with a new dialog, so dismissProgress closes only the
        // latest one.
        progressDialog = ProgressDialog(activity)
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setCancelable(false)
        progressDialog!!.setMessage("Loading...")
        progressDialog!!.show()
    }

    fun showProgress(activity: Activity, message: String) {
        progressDialog = ProgressDialog(activity)
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setCancelable(false)
        progressDialog!!.setMessage(message)
        progressDialog!!.show()
    }

    fun dismissProgress() {
        // When no dialog exists or it is already closed, this only logs.
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        } else {
            Log.i("Dialog", "already dismissed")
        }
    }
}

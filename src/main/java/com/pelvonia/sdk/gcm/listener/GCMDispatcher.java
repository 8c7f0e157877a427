package com.pelvonia.sdk.gcm.listener;

import android.content.Intent;

import com.pelvonia.sdk.gcm.push.GCMPush;
import com.pelvonia.sdk.gcm.push.GCMPushFactory;
import com.pelvonia.sdk.utils.PushLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes a push intent to the first registered listener whose factory accepts its extras. If none
 * accepts it, the intent goes to the default listener.
 */
public final class GCMDispatcher {

	private final static String TAG = GCMDispatcher.class.getName();


	/**
	 * Lista interna no pública de listeners. Esta lista debe poder ser creada de manera perezosa.
	 */
	private Map<Integer, GCMListenerObject> listeners = null;

	/**
	 * Contador interno de claves. Se incrementa en 1 por cada registro hecho.
	 */
	private int currentKey = 0;

	private GCMDispatcherDefaultListener mDefaultListener;

    /**
     * Método para registrar un listener, la clave retornada debe ser guardada para poder manejar un unregister dinámico a través del método unregister()
	 *
	 * @param factory para la construcción de un {@link com.pelvonia.sdk.gcm.push.GCMPush} particular.
     */
    public int register(GCMPushFactory factory, GCMListener listener) {

		GCMListenerObject lo = new GCMListenerObject(factory, listener);

		if (this.listeners == null) {
			this.listeners = new LinkedHashMap<Integer, GCMListenerObject>();
		}

		// Pre-increment makes keys start at 1, and keys are never reused after unregister.
		int key = ++this.currentKey;
		this.listeners.put(key , lo);

		return key;
    }

    public void unregister(int key) {
		this.listeners.remove(key);
    }

    public void dispatch(Intent intent) {

		boolean dispatched = false;

		if (this.listeners != null) {

			Iterator it = this.listeners.entrySet().iterator();

			// Listeners are kept in registration order, so when several factories accept the same
			// extras, the first registered one wins.
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				GCMListenerObject lo = (GCMListenerObject) pairs.getValue();
				GCMPush pushNotification = lo.getFactory().make(intent.getExtras());
				PushLog.d(TAG, "GCMFactory.class: " + lo.getFactory().getClass());
				PushLog.d(TAG, "GCMPush: " + pushNotification);
				// A null from the factory means the push is not its type. Stop at the first match
				// so each push reaches exactly one listener.
				if (pushNotification != null) {
					lo.getListener().onGCMPush(pushNotification, intent.getExtras());
					dispatched = true;
					break;
				}
			}
		}

		// The default listener runs when no registered listener matched, or none is registered.
		if (!dispatched && mDefaultListener != null) {
			mDefaultListener.onGenericPush(intent);
		}
        
    }

	public void setDefaultListener(GCMDispatcherDefaultListener listener) {
		this.mDefaultListener = listener;
	}

	public static interface GCMDispatcherDefaultListener {
		public void onGenericPush(Intent intent);
	}

}

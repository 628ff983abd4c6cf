package com.torvibex.permissions;

import com.torvibex.ActionBarActivity;

import java.lang.ref.WeakReference;

public abstract class PermissionHolder {

    /**
     * Result of user choose
     */
    public enum GrantResult{
        ALREADY_GRANTED,
        GRANTED,
        DENIED;

        public static GrantResult fromBoolean(boolean result){
            return result?GrantResult.GRANTED:DENIED;
        }
    }

    /**
     * How it's possible show serial dialog after user some action :
     * <ul>
     *     <li>{@link PermissionHolder.BehaviourType#DEFAULT} do not use this mesh</li>
     *     <li>{@link PermissionHolder.BehaviourType#SERIAL} show serial dialog in there</li>
     *     <li>{@link PermissionHolder.BehaviourType#IVS} IVS workflow and popup</li>
     * </ul>
     */
    public enum BehaviourType{
        DEFAULT,
        IVS,
        SERIAL
    }

    /**
     * Held weakly so a pending request does not keep a finished activity alive.
     */
    protected final WeakReference<ActionBarActivity> activity;

    public final String permission;

    public PermissionHolder(ActionBarActivity activity, String permission){
        this.activity = new WeakReference<ActionBarActivity>(activity);
        this.permission = permission;
    }

    /**
     * Subclasses override this to choose a flow; PhoneStatePermission rejects DEFAULT.
     */
    public BehaviourType getBehaviour(){ return BehaviourType.DEFAULT;}

    /**
     * Notify result to {@link PermissionHolder} object.
     *
     * @param result Request result
     */
    public abstract void notifyResult(GrantResult result);

    /**
     * @return Activity bound to this permission request. So it useful when you need to access it when need show permission prompt.
     * @throws RuntimeException When GC clear activity reference
     */
    protected ActionBarActivity getActivity() {
        ActionBarActivity retval = activity.get();
        if (retval == null) {
            // Callers must handle this when the activity has been collected before the prompt is
            // shown.
            throw new RuntimeException("GC clear activity reference");
        }
        return retval;
    }
}

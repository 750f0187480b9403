package com.stfalcon.zalraria;

/**
 * The signed-in user's own threads of type "repair" (the "my" tab of the repair list).
 */
public class MyRepairFragment extends MySosFragment {

    @Override
    protected String getThreadType() {
        return "repair";
    }
}

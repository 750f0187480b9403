package com.stfalcon.zalraria;

/**
 * The signed-in user's own threads of type "general" (the "my" tab of the general list).
 */
public class MyGeneralFragment extends MySosFragment {

    @Override
    protected String getThreadType() {
        return "general";
    }
}

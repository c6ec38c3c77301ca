package com.pritalia.ui.fragment.common;

import android.content.Context;

/**
 * A fragment shown in ContainerActivity, which displays its title.
 */
public abstract class URContainerFragment extends URFragment {

    public abstract String getTitle(Context context);
}

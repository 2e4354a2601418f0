package com.evriren.facebook;

/** The app's Facebook implementation; it needs nothing beyond the base lifecycle. */
public class FacebookManager_impl_full extends FacebookManager_impl_base {
}

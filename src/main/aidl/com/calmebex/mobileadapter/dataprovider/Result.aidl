package com.calmebex.mobileadapter.dataprovider;

parcelable Result;

/* Stand-in for the app's native library libdataprovider.so: Service loads it, no Java code calls into it. */

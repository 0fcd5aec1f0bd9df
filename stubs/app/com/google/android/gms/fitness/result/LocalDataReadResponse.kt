// Stands in for Google Play services' Recording API (play-services-fitness, not served).
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.LocalBucket

class LocalDataReadResponse(val buckets: List<LocalBucket>)

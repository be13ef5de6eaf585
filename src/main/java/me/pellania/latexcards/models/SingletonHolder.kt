package me.pellania.latexcards.models

/**
 * A singleton holder that can be provided with a creator instance.
 * @param T the type of the singleton
 * @param A the type of the argument to provide to create the singleton
 * @param creator the object used to create the singleton
 */
open class SingletonHolder<T, A>(creator: (A) -> T) {

    /**
     * Set until the instance exists, so the !! below holds whenever instance is still null.
     */
    private var creator: ((A) -> T)? = creator
    /**
     * Volatile makes the instance written inside the lock visible to the unlocked read below.
     */
    @Volatile
    private var instance: T? = null

    /**
     * Retrieve the singleton instance or create it using the creator if absent.
     * @param arg the argument used to create the instance using this holder creator
     * @return the instance, created on the first call
     */
    fun getInstance(arg: A): T {
        // Try to get the instance if it has been created, a faster way to retrieve it if it has
        // been created
        val i = instance
        // Later calls return this first instance and ignore their arg.
        if (i != null) {
            return i
        }

        // The instance has not been created yet, so lock the holder to create and return it
        return synchronized(this) {
            // Try to retrieve the instance again if it has been created (in case it was created
            // before the lock was accessed)
            val current = instance
            if (current == null) {
                val created = creator!!(arg) // instance has not been created yet, so create it with the creator
                instance = created
                // Nulling the creator only happens after instance is set, inside the same lock.
                creator = null // release the creator
                created
            } else {
                current // instance has already been created, so directly return it
            }
        }
    }

}

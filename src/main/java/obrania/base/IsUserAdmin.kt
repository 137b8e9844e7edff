package obrania.base

import chain.blocking.BlockingCondition
import core.Updating
import obrania.base.storage.AdminsStorage
import updating.UserIdUpdating

// Passes when the update's user is in the admins table.
class IsUserAdmin(private val mAdmins: AdminsStorage) : BlockingCondition {
    override fun isPassed(updating: Updating): Boolean = mAdmins.isAdmin(updating.map(UserIdUpdating()))
}

package swiss.cybetower.connect.core.store

package obrania.statistic.storage

/**
 * The event names written to the statistics table.
 */
sealed class StatisticType {
    data object CommonAction : StatisticType()
    data object NewUser : StatisticType()
}

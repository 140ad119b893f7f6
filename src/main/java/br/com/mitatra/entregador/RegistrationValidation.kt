/*
 * Validates an 11-digit number by recomputing its two check digits.
 */
package br.com.mitatra.entregador

object RegistrationValidation {
    fun validCpf(cpf: String): Boolean {
        if (cpf.length != 11 || cpf.toSet().size == 1) return false
        for (t in 9..10) {
            var sum = 0
            for (i in 0 until t) sum += (cpf[i] - '0') * (t + 1 - i)
            // Example: sum 295 gives 2950 % 11 = 2, so the digit must be 2.
            if ((10 * sum % 11) % 10 != cpf[t] - '0') return false
        }
        return true
    }
}

/*
 * Lombok-built carrier of company data. cpf is a Long, so leading zeros are lost, while cpfCnpj
 * keeps them as text.
 */
package com.tallezo.connect.model.dto;

import com.tallezo.abstractions.dto.BaseDTO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompanyDTO extends BaseDTO {

    private Integer tipoDoc;
    private String cpfCnpj;
    private String cei;
    private Long cpf;
    private String name;
    private String address;
}
